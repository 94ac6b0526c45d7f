package com.weldelor.util.i18n;

/**
 * Features:
 *  - translation of texts (only English ships, so texts stay as written)
 *  - %key% placeholders filled from key/value pairs
 */
public class Translator {

	/**
	 * Translates a text
	 * @param text
	 * @return The translated text
	 */
	public static String __(String text) { return text; }

	/**
	 * Translates a text and fills its placeholders: __("%n% lives", "n", "3") gives "3 lives"
	 * @param text
	 * @param keyValuePairs key, value, key, value...
	 * @return The translated text
	 */
	public static String __(String text, String... keyValuePairs) {
		String res = __(text);
		for(int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			String value = keyValuePairs[i + 1];
			res = res.replace("%" + keyValuePairs[i] + "%", value == null ? "" : value);
		}
		return res;
	}

}
