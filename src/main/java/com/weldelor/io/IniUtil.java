package com.weldelor.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Features:
 *  - loading and saving of ini files
 */
public class IniUtil {

	/**
	 * Load method
	 * @param resource
	 * @return The <code>IniMap</code> read
	 */
	public static IniMap load(String resource) throws IOException {
		// The resource must be on the class path. A missing one fails with a NullPointerException
		// before any stream is opened.
		return load(IniUtil.class.getClassLoader().getResource(resource).openStream());
	}

	/**
	 * Load method
	 * @param file
	 * @return The <code>IniMap</code> read
	 */
	public static IniMap load(File file) throws IOException {
		return load(new FileInputStream(file));
	}

	/**
	 * Load method
	 * @param buf
	 * @return The <code>IniMap</code> read
	 */
	public static IniMap load(byte buf[]) throws IOException {
		return load(new ByteArrayInputStream(buf));
	}

	/**
	 *Load method
	 * @param in
	 * @return The <code>IniMap</code> read
	 */
	public static IniMap load(InputStream in) throws IOException {
		// The stream is always closed here, even on failure, so callers hand it over and must not
		// reuse it.
		try {
			// No charset is given, so the platform default decodes the file.
			IniReader reader = new IniReader(new InputStreamReader(in));
			IniMap values = reader.readIni();
			reader.close();
			return values;
		} catch(IOException ex) {
			throw ex;
		} finally {
			if(in != null) try { in.close(); }
			catch(Exception ex) {}
		}
	}

	/**
	 * Save method
	 * @param ini
	 * @param out
	 */
	public static void save(IniMap ini, OutputStream out) throws IOException {
		// This also closes out, which must not be used after saving.
		try {
			IniWriter writer = new IniWriter(new OutputStreamWriter(out));
			writer.writeIni(ini);
			writer.flush();
			writer.close();
		} catch(IOException ex) {
			throw ex;
		} finally {
			if(out != null) try { out.close(); }
			catch(Exception ex) {}
		}
	}





}
