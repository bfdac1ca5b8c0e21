/*
 * Stand-in for the engine's delivery builder utility, which is not part of this project.
 * Only the member the Ant tasks call: a real SHA-1 digest of the delivery bytes.
 */
package com.zenriza.engine.common.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class DeliveryBuilderUtil {

	/**
	 * Reads the stream to its end (without closing it) and returns the upper-case hex SHA-1 of
	 * its bytes.
	 */
	public static String computeChecksum(InputStream is) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) > 0) {
			md.update(buffer, 0, read);
		}
		return DatatypeConverter.printHexBinary(md.digest());
	}
}
