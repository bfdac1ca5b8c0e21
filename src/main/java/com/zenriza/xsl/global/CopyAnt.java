/*
 * Declares an empty class with only a no-argument constructor.
 */
package com.zenriza.xsl.global;

public class CopyAnt {
	
	public CopyAnt() {
	}

}
