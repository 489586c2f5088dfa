package com.esenutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's com.esenutil.FileType (vendor utility jar, not available here): tells
 * a file's real type from its leading bytes (magic number), whatever its name says.
 */
public class FileType {
	/** Leading bytes (hex, upper case) and the type they mark. */
	private static final String[][] MAGIC = {
		{ "504B0304", "zip" },
		{ "504B0506", "zip" },
		{ "1F8B", "gz" },
		{ "52617221", "rar" },
		{ "377ABCAF271C", "7z" },
		{ "25504446", "pdf" },
		{ "89504E47", "png" },
		{ "FFD8FF", "jpg" },
		{ "47494638", "gif" },
		{ "424D", "bmp" },
		{ "3C3F786D6C", "xml" },
	};

	/**
	 * @return the type, e.g. "zip", or null when the file cannot be read or its leading bytes
	 *         match none of the known types
	 */
	public static String getFileType(String absPath) {
		byte[] head = new byte[8];
		int n = 0;
		try {
			InputStream in = new FileInputStream(absPath);
			try {
				int r;
				while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
					n += r;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < n; i++) {
			hex.append(String.format("%02X", head[i] & 0xFF));
		}
		for (String[] m : MAGIC) {
			if (hex.toString().startsWith(m[0])) {
				return m[1];
			}
		}
		return null;
	}
}
