/*
 * Encrypts and decrypts text with Triple DES. encode and decode both build their 24-byte key with
 * toKey, use the provider's default mode and padding for "DESede", and carry the cipher text as
 * Base64. getKey turns a seed into a 32-character key string, of which toKey uses the first 24
 * bytes.
 */
package com.mellavex.esenface.util.util;

import android.util.Base64;

import com.mellavex.esenface.log.LogUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede）加解密。密文以Base64文本表示。
 */
public class DESede {

	private static final String ALGORITHM = "DESede";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public DESede() {
	}

	/**
	 * 加密。The result is Base64 text that ends with a line break, which callers trim.
	 * 
	 * @param plain
	 *            明文
	 * @param key
	 *            密钥字符串
	 */
	public static String encode(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key));
		// Plain text is encoded as UTF-8, the same charset decode uses to rebuild the string.
		byte[] enc = cipher.doFinal(plain.getBytes(UTF8));
		return Base64.encodeToString(enc, Base64.DEFAULT);
	}

	/**
	 * 解密。
	 * 
	 * @param enc
	 *            encode得到的Base64密文
	 * @param key
	 *            密钥字符串
	 * @return 明文；无法解密时返回null
	 */
	public static String decode(String enc, String key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, toKey(key));
			// A wrong key or damaged text lands in the catch and yields null, so callers must
			// check the result before using it.
			byte[] plain = cipher.doFinal(Base64.decode(enc, Base64.DEFAULT));
			return new String(plain, UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			return null;
		}
	}

	/**
	 * 由种子生成密钥字符串：the MD5 digest of the seed as 32 hex digits.
	 */
	public String getKey(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps each byte in 0..255 so it prints as exactly two digits;
				// for example, byte -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The 24-byte DESede key: the UTF-8 bytes of the key string, cut at 24 or padded with zeros.
	 */
	private static SecretKeySpec toKey(String key) {
		byte[] keyBytes = new byte[24];
		byte[] src = key.getBytes(UTF8);
		// For a 32-character getKey result only the first 24 characters count; a shorter string
		// leaves the trailing bytes at zero.
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));
		return new SecretKeySpec(keyBytes, ALGORITHM);
	}
}
