/*
 * Binds the public static String fields below to the same-named keys of the messages resource
 * bundle through Eclipse NLS when the class loads.
 */
package com.zenriza.xsl.sqlparser;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.sqlparser.messages"; //$NON-NLS-1$

	private Messages() {
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	public static String OuterJoinVisitorModificator_0;
	public static String OuterModificator_0;
}
