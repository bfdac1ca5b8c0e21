/*
 * Localized strings for this package: when the class loads, the static block fills each public
 * field through Eclipse NLS from the com.zenriza.xsl.messages bundle.
 */
package com.zenriza.xsl;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.zenriza.xsl.messages"; //$NON-NLS-1$

    public static String TransformerFactoryImpl_0;

    public static String TransformerFactoryImpl_1;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
