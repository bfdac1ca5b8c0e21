/*
 * Stand-in for the engine's reader of protected stylesheets, which is not part of this project.
 * It holds no decoder: the marker it gives starts no XML document, so ordinary stylesheets pass
 * through unchanged, and a protected stylesheet is refused.
 */
package com.zenriza.engine.objects.data.baseobjects;

import com.semarchy.xdi.engine.common.exceptions.OtherExceptionI;

public class SemaphoreManagerI {

	public SemaphoreManagerI() throws OtherExceptionI {
	}

	public void getIsSemaphore(String message) {
	}

	/** A fixed nine-character marker that no XML document starts with. */
	public String getStringAsciiInfo(String key) throws OtherExceptionI {
		return "\u0000PROTECT\u0000";
	}

	public byte[] unsetByteSemaphore(byte[] bytes) throws OtherExceptionI {
		throw new UnsupportedOperationException("Protected stylesheets cannot be read here.");
	}
}
