/*
 * Stand-in for the engine's checked exception, which is not part of this project.
 */
package com.semarchy.xdi.engine.common.exceptions;

public class OtherExceptionI extends Exception {

	private static final long serialVersionUID = 1L;
}
