/*
 * Loads this package's localized strings into static fields when the class is first initialized,
 * using Eclipse NLS.
 */
package com.zenriza.xsl.gene.process;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.gene.process.messages"; //$NON-NLS-1$
	/**
	 * Assigned from the bundle entry whose key matches this field name.
	 */
	public static String GenerationEventHandler_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
