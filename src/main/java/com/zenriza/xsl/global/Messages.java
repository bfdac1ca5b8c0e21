/*
 * Binds each public static String field to the same-named key of this package's messages bundle
 * when the class loads, through NLS, so callers read localized texts as plain fields; the private
 * constructor prevents instances.
 */
package com.zenriza.xsl.global;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.global.messages"; //$NON-NLS-1$
	public static String XPathExpressionImplI_0;
	public static String XPathExpressionImplI_1;
	public static String Strings_0;
	public static String Functions_0;
	public static String Functions_2;
	public static String Functions_4;
	public static String XPathExpressionImplI_2;
	public static String XPathExpressionImplI_3;
	public static String XPathExpressionImplI_4;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
