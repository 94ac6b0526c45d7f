package com.weldelor.io;

import java.util.LinkedHashMap;

/**
 * Features:
 *  - the entries of an ini file: full (dotted) keys to values, null for an empty value, in file order
 */
public class IniMap extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

}
