/*
 * Holds localized message texts as public static fields that the NLS static initializer fills from
 * the messages bundle in this package. Each field is matched to a bundle key by its exact name, so
 * renaming a field needs the same change to its key. Tasks use these texts as String.format
 * patterns or as log prefixes.
 */
package com.zenriza.ant.xsl.gene;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Base name of the properties bundle, resolved relative to the classpath.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.ant.xsl.gene.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static fields are used, so no instance is ever needed.
	 */
	private Messages() {}

	public static String MdConfigurationCallback_0;
	public static String MdConfigurationCallback_1;
	public static String MdConfigurationCallback_2;
	public static String MdConfigurationCallback_3;
	public static String MdConfigurationCallback_4;
	
	public static String ChecksumCallback_0;
	public static String ChecksumCallback_1;
	public static String ChecksumCallback_3;
	public static String ChecksumCallback_4;
	public static String ChecksumCallback_5;
	public static String ChecksumCallback_6;
	
	public static String OneProcCompilatorCallback_0;
	public static String OneProcCompilatorCallback_1;
	public static String OneProcCompilatorCallback_2;
	public static String OneProcCompilatorCallback_3;
	public static String OneProcCompilatorCallback_5;
	public static String OneProcCompilatorCallback_6;
	public static String OneProcCompilatorCallback_7;
	public static String OneProcCompilatorCallback_8;
	
	public static String XSLGeneratorUDFCallback_0;
	public static String XSLGeneratorUDFCallback_1;
	public static String XSLGeneratorUDFCallback_2;
	
	public static String UDFXslGenerator_0;
	public static String UDFXslGenerator_1;
	public static String UDFXslGenerator_3;
}
