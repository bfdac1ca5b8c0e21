/*
 * Fills each public static String field with the bundle entry of the same key when the class
 * loads, using Eclipse NLS.
 */
package com.zenriza.xsl.gene.process.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.gene.process.internal.messages"; //$NON-NLS-1$
	/**
	 * Appended to an action's diagnostic path when building checksum errors; EventHandler_2 is a
	 * format string taking a node id.
	 */
	public static String EventHandler_0;
	public static String EventHandler_1;
	public static String EventHandler_2;
	public static String OneProcCompilation_0;
	public static String OneProceParser_0;
	public static String OneProceParser_1;
	public static String OneProceParser_2;
	public static String XSLProcGenerator_0;
	public static String XSLProcGenerator_1;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class stays a static holder.
	 */
	private Messages() {
	}
}
