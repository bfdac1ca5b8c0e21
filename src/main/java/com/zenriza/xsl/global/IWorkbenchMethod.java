package com.zenriza.xsl.global;

/**
 * Callable workbench method interface.
 */
public interface IWorkbenchMethod {
	/**
	 * Callable method.
	 * @param params Method parameters.
	 * @return The result of the call.
	 * @throws Exception If the call fails.
	 */
	public Object run(Object... params) throws Exception;
}
