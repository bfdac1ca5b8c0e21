/*
 * Binds each public static String field to the same-named key of this package's messages bundle
 * when the class loads, through NLS; the private constructor keeps it from being instantiated.
 */
package com.zenriza.xsl.gene.process.internal.configuration;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.gene.process.internal.configuration.messages"; //$NON-NLS-1$
	public static String MdConfigurationCompilation_0;
	public static String MdConfigurationCompilation_1;
	public static String MdConfigurationCompilation_2;
	public static String MdConfigurationCompilation_3;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
