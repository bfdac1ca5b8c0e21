/*
 * Command-line entry point that calls Variables.resetAllMap once and returns.
 */
package com.zenriza.xsl.global;

public class ResetAllMap {

	public static void main(String[] args) {
		Variables.resetAllMap();
	}

}
