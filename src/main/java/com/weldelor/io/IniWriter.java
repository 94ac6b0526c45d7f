package com.weldelor.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Features:
 *  - writing of maps in ini format
 */
public class IniWriter extends BufferedWriter {

	/**
	 * IniWriter constructor
	 * @param writer
	 */
	public IniWriter(Writer writer) { super(writer); }

	/**
	 * IniWriter constructor
	 * @param writer
	 * @param sz
	 */
	public IniWriter(Writer writer, int sz) { super(writer, sz); }

	/**
	 * Writes a map into a ini format
	 * @param values
	 */
	public void writeIni(Map<String, String> values) throws IOException {

		// Print entry (a null value as an empty one, which IniReader reads back as null)
		for(String key : values.keySet()) write(key + "=" + (values.get(key) == null ? "" : values.get(key)) + "\n");

		// Flush
		flush();
	}




}
