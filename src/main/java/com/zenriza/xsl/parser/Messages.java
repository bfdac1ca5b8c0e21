/*
 * Binds each public static String field to the key of the same name in the parser messages bundle,
 * loaded once at class initialization.
 */
package com.zenriza.xsl.parser;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.zenriza.xsl.parser.messages"; //$NON-NLS-1$

  private Messages() {
  }
  static {
	  // initialize resource bundle
	  NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  public static String XslParser_0;
  public static String XslParser_1;
  public static String XslParser_2;

}
