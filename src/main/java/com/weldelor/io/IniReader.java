package com.weldelor.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Features:
 *  - reading of ini files into an <code>IniMap</code>
 */
public class IniReader extends BufferedReader {

	/**
	 * IniReader constructor
	 * @param reader
	 */
	public IniReader(Reader reader) { super(reader); }

	/**
	 * IniReader constructor
	 * @param reader
	 * @param bufferSize
	 */
	public IniReader(Reader reader, int bufferSize) { super(reader, bufferSize); }

	/**
	 * Reads the entries of an ini file
	 * @return The <code>IniMap</code> read
	 */
	public IniMap readIni() throws IOException {

		// Loop variables
		String line, cat = null;
		IniMap res = new IniMap();

		// Loop on lines
		while((line = readLine()) != null) {

			// Trim it
			line = line.trim();

			// Change category
			if(line.startsWith("[") && line.endsWith("]")) {
				// A header such as [db] sets the prefix for the keys that follow. "[]" sets an
				// empty category, which gives keys like ".host".
				cat = line.substring(1, line.length() - 1);
			}

			// Ignorable
			else if(line.startsWith(";")) {}

			// Entry (prefixed with the category unless the key already contains a dot)
			else if(line.contains("=")) {
				// Only the first '=' splits the line, so values may contain '='. Lines with no '='
				// are dropped.
				int pos = line.indexOf("=");
				String key = line.substring(0, pos).trim();
				String val = line.substring(pos + 1).trim();
				// An empty value is stored as null rather than as an empty string.
				if("".equals(val)) val = null;
				// Under [db], "host=x" becomes db.host, but "a.b=x" stays a.b. Before any header,
				// keys are kept as written.
				res.put((key.contains(".") || cat == null ? "" : cat + ".") + key, val);
			}
		}

		// Return the IniMap
		return res;
	}

}
