package com.seldezo.listanywhere;

/**
 * Writes each character of a string as a "\\u" escape with its lower case hex code, unpadded.
 * Callers then replace "\\u" with "Z", which is the form every decodeFromUnicodeName reads back:
 * "Hi" becomes "\\u48\\u69" here and "Z48Z69" in storage.
 */
public class UnicodeString {

	public static String convert(String str) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			escaped.append("\\u").append(Integer.toHexString(str.charAt(i)));
		}
		return escaped.toString();
	}
}
