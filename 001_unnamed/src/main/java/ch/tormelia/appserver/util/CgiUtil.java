/*
 * Static helpers for query strings: decodeURL undoes + and %XX escapes, encodeURL percent-escapes
 * UTF-8 bytes outside a printable set, and parseQueryString splits on & and = and decodes each
 * part into a Hashtable.
 */
package ch.tormelia.appserver.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class CgiUtil {
	public static String decodeURL(String encoded) {
		StringBuffer decoded = new StringBuffer();
		char currentChar = ' ', decodedChar = ' ';
		String charCode;
		int i = 0;
		
		while (i < encoded.length()) {
			currentChar = encoded.charAt(i);

			if (currentChar == '+') {
				decoded.append(" ");
				i++;
			} else if (currentChar == '%') {
				// Each %XX becomes one char with that code, e.g. "a%41+b" gives "aA b"; a % with
				// fewer than two chars after it makes substring throw, and a non-hex pair makes
				// parseInt throw.
				charCode = encoded.substring(i+1, i+3);
				decodedChar = (char)Integer.parseInt(charCode, 16);
				decoded.append(decodedChar);
				i+=3;
			} else {
				decoded.append(currentChar);
				i++;
			}
		}

		return decoded.toString();
	}
	
	/**
	 * Escapes the characters that may not stand in a URL as %XX of their UTF-8 bytes, e.g. a
	 * space as %20; a whole link keeps its : / ? & = and other reserved characters.
	 */
	public static String encodeURL(String url) {
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = url.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns signed bytes into 0–255, so é, whose UTF-8 bytes are C3 A9,
			// becomes %C3%A9.
			int c = bytes[i] & 0xff;
			if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
				encoded.append((char)c);
			} else {
				encoded.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return encoded.toString();
	}
	
	public static Hashtable parseQueryString(String data) {
		Hashtable h = new Hashtable(10);
		
		if(data == null) return h;
		StringTokenizer tok = new StringTokenizer(data, "&");
		
		while (tok.hasMoreTokens()) {
			String name, value;
			
			String nameValuePair = tok.nextToken();
			// a pair without a name is left out
			if(nameValuePair.startsWith("=")) continue;
			// StringTokenizer skips empty tokens, so "a==b" gives value "b" and "x=1=2" gives "1";
			// a later repeated name overwrites the earlier value.
			StringTokenizer tempTok = new StringTokenizer(nameValuePair, "=");
			name = decodeURL(tempTok.nextToken());
			
			if(tempTok.hasMoreTokens()) {
				value = decodeURL(tempTok.nextToken());
			} else value = "";
			
			h.put(name, value);
		}
		
		return h;
	}
}
