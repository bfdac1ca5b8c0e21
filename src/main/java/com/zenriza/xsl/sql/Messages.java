package com.zenriza.xsl.sql;

import org.eclipse.osgi.util.NLS;

/**
 * Field names must match keys in the com.zenriza.xsl.sql.messages bundle. NLS fills them when the
 * class loads.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.sql.messages";

	public static String SQLQuery_0;
	public static String SQLResultSet_0;
	public static String SQLResultSet_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
