package com.zenriza.xsl.global;

/**
 * Checked exception for XSL processing. Each constructor only passes message and cause on to
 * Exception.
 */
public class XSLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XSLException() {
	}

	/**
	 * Constructeur.
	 * @param message Message d'erreur
	 * @param cause Exception cause de l'erreur
	 */
	public XSLException(String message, Throwable cause) {
		super(message, cause);
		
	}

	/**
	 * Constructeur.
	 * @param message Message d'erreur
	 */
	public XSLException(String message) {
		super(message);
	}

	/**
	 * Constructeur.
	 * @param cause Exception cause de l'erreur
	 */
	public XSLException(Throwable cause) {
		super(cause);
	}

}
