/*
 * Decrypts Base64 triple-DES text: decode builds the 24-byte key, initialises an ECB cipher in
 * decrypt mode and returns the plain text as UTF-8. ECB needs no IV, so the key and the cipher
 * text are all that is required.
 */
package com.mellavex.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Triple DES ("DESede/ECB/PKCS5Padding"), the same scheme as
 * com.mellavex.esenface.util.util.DESede, which encodes the password the platform hands to the BI
 * module. The key is the UTF-8 bytes of the key string, padded with zeros or cut to 24 bytes; the
 * cipher text is Base64 (NO_WRAP).
 */
public class DESede {

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	private static final String CHARSET = "UTF-8";

	private static final int KEY_LENGTH = 24;

	/**
	 * Decodes Base64 cipher text with the given key and returns the plain text (UTF-8).
	 */
	public static String decode(String cipher, String key) throws Exception {
		byte[] keyBytes = new byte[KEY_LENGTH];
		byte[] given = key.getBytes(CHARSET);
		System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, KEY_LENGTH));
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM));
		// A wrong key or altered text usually fails the padding check and throws
		// BadPaddingException; input that is not Base64 throws IllegalArgumentException; both
		// reach the caller.
		byte[] plain = c.doFinal(Base64.decode(cipher, Base64.NO_WRAP));
		return new String(plain, CHARSET);
	}
}
