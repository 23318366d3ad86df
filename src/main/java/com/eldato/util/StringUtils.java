/*
 * Null-tolerant string helpers.
 */
package com.eldato.util;

public class StringUtils {

	public static final String normalizeLineEndings(String str) {
		// CRLF is replaced first; replacing a lone CR first would turn a\r\nb into a\n\nb.
		return str != null ? str.replaceAll("\r\n", "\n").replaceAll("\r", "\n") : str;
	}

	public static final boolean equalsNullSafe(String str1, String str2) {
		return (str1 == str2) ? true : (str1==null || str2==null ? false : str1.equals(str2));
	}
}
