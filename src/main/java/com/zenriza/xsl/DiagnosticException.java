/*
 * An Error subclass, so it is unchecked, with a message-only constructor and a message-and-cause
 * constructor.
 */
package com.zenriza.xsl;

public class DiagnosticException extends Error {

    public DiagnosticException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiagnosticException(String message) {
        super(message);
    }

}
