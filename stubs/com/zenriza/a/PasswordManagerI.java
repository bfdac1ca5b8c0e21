/*
 * Stand-in for the vendor's key holder, which is not part of this project: it holds no key.
 */
package com.zenriza.a;

public class PasswordManagerI {

	public static final String b = null;
}
