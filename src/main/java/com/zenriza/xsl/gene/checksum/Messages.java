/*
 * Holds the localized strings used by the delivery normalizer; when the class loads, NLS fills
 * each public static field from the same-named key in the messages bundle of this package.
 */
package com.zenriza.xsl.gene.checksum;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.xsl.gene.checksum.messages"; //$NON-NLS-1$
	
	public static String DeliveryNormalizer_0;

	public static String DeliveryNormalizer_1;

	public static String DeliveryNormalizer_11;

	public static String DeliveryNormalizer_2;

	public static String DeliveryNormalizer_3;

	public static String DeliveryNormalizer_4;

	public static String DeliveryNormalizer_5;

	public static String DeliveryNormalizer_6;

	public static String DeliveryNormalizer_7;

	public static String DeliveryNormalizer_8;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is never instantiated; only its static fields are read.
	 */
	private Messages() {
	}
}
