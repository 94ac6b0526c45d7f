package com.weldelor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Features:
 *  - md5 checksums of strings
 */
public class Checksum {

	/**
	 * Returns the md5 of the given parts, joined without a separator (UTF-8)
	 * @param parts
	 * @return The checksum as 32 lower case hex digits
	 */
	public static String md5(String... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for(String part : parts) md.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch(NoSuchAlgorithmException ex) {
			// Every Java runtime has MD5
			throw new IllegalStateException(ex);
		}
	}

}
