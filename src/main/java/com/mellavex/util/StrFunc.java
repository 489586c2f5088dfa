/*
 * Null-tolerant string and value helpers: emptiness tests, lenient conversion of objects to
 * boolean, int, double and Calendar with a fallback default, quoting with doubled quote
 * characters, URI percent-encoding, and escaping of backslash and control characters. quotedStr
 * and extractQuotedStr undo each other, as do str2Text and text2Str, and formatJsValue builds on
 * str2Text. The date helpers create a new SimpleDateFormat on each call and use the default time
 * zone.
 */
package com.mellavex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * String helpers of the BI module, among them the quoting, parsing and escaping that StringMap
 * relies on.
 */
public class StrFunc {

	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * True for null and for "".
	 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True for null and for strings that hold only whitespace.
	 */
	public static boolean isTrimedNull(String str) {
		// trim removes every character up to U+0020, so "\t \n" counts as null.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * True for an optional sign followed by one or more digits, such as "1" or "-20". The caller
	 * reads the value with Integer.parseInt.
	 */
	public static boolean isNumber(String str) {
		if (isNull(str)) {
			return false;
		}
		// A leading sign is skipped, but a lone "-" or "+" leaves nothing to check and gives
		// false.
		int start = (str.charAt(0) == '-' || str.charAt(0) == '+') ? 1 : 0;
		if (start == str.length()) {
			return false;
		}
		for (int i = start; i < str.length(); i++) {
			// Character.isDigit also accepts digits of other scripts, which Integer.parseInt reads
			// as well.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * str, or defaultValue when str is null or "".
	 */
	public static String null2default(String str, String defaultValue) {
		return isNull(str) ? defaultValue : str;
	}

	/**
	 * Formats a time in milliseconds as "yyyy-MM-dd HH:mm:ss", the form of the log start times.
	 */
	public static String formatDateTime(long time) {
		return new SimpleDateFormat(DATETIME_FORMAT).format(new Date(time));
	}

	/**
	 * The hash of a report parameter string: the lowercase MD5 hex of its UTF-8 bytes
	 * (Util.getMD5Str). The server must write the same value as "paramhash" in config.txt, since
	 * cached results are looked up by it. No parameters (null or "") give "", which makes
	 * ReportDbOperate.queryRptContent take the newest cached result.
	 */
	public static String getParamsHash(String params) {
		if (isNull(params)) {
			return "";
		}
		return Util.getMD5Str(params);
	}

	/**
	 * Reads the quoted string that starts at index start (the opening quote) of str. Inside it a
	 * doubled quote stands for one quote. Returns the content without the enclosing quotes and sets
	 * end to the index after the closing quote. Without a closing quote the rest of str is taken
	 * and end is set to str.length(). For example, for the text "a""b",x (quotes included) and
	 * start 0 the result is a"b and end becomes 6, the index of the comma.
	 */
	public static String extractQuotedStr(String str, int start, char quote, VarInt end) {
		StringBuilder sb = new StringBuilder();
		int len = str.length();
		int i = start + 1;
		while (true) {
			// Each pass copies the text up to the next quote; for the text "" (two quotes) the
			// result is empty and end is 2.
			int pos = str.indexOf(quote, i);
			if (pos == -1) {
				// Unterminated: with three quotes and start 0, the doubled pair gives one quote,
				// nothing follows, and end is 3.
				sb.append(str, i, len);
				end.set(len);
				break;
			}
			sb.append(str, i, pos);
			// A quote followed by another quote is an escaped one, so both are consumed and the
			// scan continues after them; a lone quote closes the string.
			if (pos + 1 < len && str.charAt(pos + 1) == quote) {
				sb.append(quote);
				i = pos + 2;
			} else {
				end.set(pos + 1);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps str in quote and doubles every quote inside it, so a"b becomes "a""b". The reverse of
	 * extractQuotedStr.
	 */
	public static String quotedStr(String str, char quote) {
		// Two extra places for the surrounding quotes; a null str throws here.
		StringBuilder sb = new StringBuilder(str.length() + 2);
		sb.append(quote);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == quote) {
				sb.append(quote);
			}
			sb.append(c);
		}
		sb.append(quote);
		return sb.toString();
	}

	/**
	 * Encodes like JavaScript's encodeURIComponent: UTF-8 percent-encoding that leaves letters,
	 * digits and - _ . ! ~ * ' ( ) as they are (a space becomes %20).
	 */
	public static String encodeURIComponent(String str) {
		String encoded;
		try {
			// URLEncoder writes a space as "+" and a literal "+" as %2B, so the replacement below
			// changes only spaces.
			encoded = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// UTF-8 is always supported by Java, so the catch above never runs in practice. These
		// replacements undo the encoding of ! ' ( ) ~, which encodeURIComponent leaves as they
		// are.
		return encoded.replace("+", "%20").replace("%21", "!").replace("%27", "'")
				.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}

	/**
	 * The value as a JavaScript literal: null gives null, numbers and booleans are written as they
	 * are, anything else as a double-quoted string with \, ", CR, LF and TAB escaped.
	 */
	public static String formatJsValue(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		// str2Text doubles backslashes before quotes get their backslash, so added backslashes are
		// not doubled: a"b\ becomes "a\"b\\".
		return '"' + str2Text(value.toString()).replace("\"", "\\\"") + '"';
	}

	/**
	 * Compares ignoring case. Two nulls are equal; null and a string are not.
	 */
	public static boolean compareText(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * null for null, otherwise the value's toString().
	 */
	public static String object2str(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * A Boolean as it is, a number as true when not 0, the strings "true"/"1" as true and
	 * "false"/"0" as false (ignoring case and surrounding spaces). Anything else, null included,
	 * gives defaultValue.
	 */
	public static boolean parseBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			// intValue truncates first, so 0.5 gives false and 1.5 gives true.
			return ((Number) value).intValue() != 0;
		}
		if (value != null) {
			String str = value.toString().trim();
			// Only these four words count; "yes" or "" gives defaultValue.
			if ("true".equalsIgnoreCase(str) || "1".equals(str)) {
				return true;
			}
			if ("false".equalsIgnoreCase(str) || "0".equals(str)) {
				return false;
			}
		}
		return defaultValue;
	}

	/**
	 * A number's int value, or the text read as an int ("2.0" gives 2). Null or unreadable text
	 * gives defaultValue.
	 */
	public static int parseInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			String str = value.toString().trim();
			try {
				// Whole-number text is read directly; "2.0" fails here and goes on to the double
				// parse.
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {
				try {
					// The cast truncates toward zero and clamps: "2.9" gives 2, "-2.9" gives -2,
					// "1e10" gives Integer.MAX_VALUE, and "NaN" gives 0.
					return (int) Double.parseDouble(str);
				} catch (NumberFormatException e1) {
					// not a number: the default below
				}
			}
		}
		return defaultValue;
	}

	/**
	 * A number's double value, or the text read as a double. Null or unreadable text gives
	 * defaultValue.
	 */
	public static double parseDouble(Object value, double defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value != null) {
			try {
				// Double.parseDouble also accepts exponent forms such as "1e3", "NaN" and
				// "Infinity".
				return Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				// not a number: the default below
			}
		}
		return defaultValue;
	}

	/**
	 * A Calendar as it is, a Date or a number (milliseconds) as that time, text in the form
	 * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Null or unreadable text gives defaultValue.
	 */
	public static Calendar parseCalendar(Object value, Calendar defaultValue) {
		if (value instanceof Calendar) {
			// The same Calendar instance is returned, so changes the caller makes also affect the
			// value passed in.
			return (Calendar) value;
		}
		Date date = null;
		if (value instanceof Date) {
			date = (Date) value;
		} else if (value instanceof Number) {
			date = new Date(((Number) value).longValue());
		} else if (value != null) {
			String str = value.toString().trim();
			// The format is chosen by length alone: anything longer than ten characters must carry
			// hours, minutes and seconds, so text without seconds fails and gives defaultValue.
			// Parsing is lenient, so a month of 13 rolls into the next year.
			String format = str.length() > DATE_FORMAT.length() ? DATETIME_FORMAT : DATE_FORMAT;
			try {
				date = new SimpleDateFormat(format).parse(str);
			} catch (ParseException e) {
				return defaultValue;
			}
		}
		if (date == null) {
			return defaultValue;
		}
		// A new Calendar in the default time zone and locale, set to the parsed instant.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * equals that allows null: two nulls are equal.
	 */
	public static boolean strEquals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Turns escaped text back into the string: the two-character sequences \n, \r, \t and \\
	 * become LF, CR, TAB and one backslash. Any other backslash is kept as it is. The reverse of
	 * str2Text.
	 */
	public static String text2Str(String text) {
		// Without a backslash the same instance is returned unchanged, null included.
		if (text == null || text.indexOf('\\') == -1) {
			return text;
		}
		int len = text.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			// The pair \\ is consumed first, so in \\n (three characters) the n stays a letter. An
			// unknown pair such as \x and a trailing lone backslash are copied as they are.
			if (c == '\\' && i + 1 < len) {
				char n = text.charAt(i + 1);
				if (n == 'n') {
					sb.append('\n');
					i++;
					continue;
				} else if (n == 'r') {
					sb.append('\r');
					i++;
					continue;
				} else if (n == 't') {
					sb.append('\t');
					i++;
					continue;
				} else if (n == '\\') {
					sb.append('\\');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True when str2Text would leave str unchanged: null, "", or no backslash, LF, CR or TAB in
	 * it.
	 */
	public static boolean isNotNeedStr2Text(String str) {
		if (isNull(str)) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\' || c == '\n' || c == '\r' || c == '\t') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Escapes a string into one line of text: a backslash, LF, CR and TAB become the two-character
	 * sequences \\, \n, \r and \t. The reverse of text2Str.
	 */
	public static String str2Text(String str) {
		// Returns the same instance when there is nothing to escape, null included.
		if (isNotNeedStr2Text(str)) {
			return str;
		}
		// Sixteen extra places leave room for the added backslashes.
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
