/*
 * Stand-in for the vendor's step-code certification, which is not part of this project. It holds
 * no key: no checksum is ever valid and none can be generated, so a step carrying a
 * CERTIFICATION_CHECKSUM parameter fails to compile, as it does without the vendor key.
 */
package com.semarchy.xdi.engine.common;

public class DeliveryChecksumCertifier {

	public static DeliveryChecksumCertifier getChecksumHelper(String key) {
		return new DeliveryChecksumCertifier();
	}

	public boolean validateCertifiedCheckSum(String checksum, String code) {
		return false;
	}

	public String generateCertifiedCheckSum(String code, boolean withLineBreaks) {
		throw new UnsupportedOperationException("Step code certification is not available.");
	}
}
