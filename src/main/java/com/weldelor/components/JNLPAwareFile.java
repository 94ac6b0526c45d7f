package com.weldelor.components;

import com.weldelor.util.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Features:
 *  - JNLP aware file handler
 */
public class JNLPAwareFile {

	// Logger
	private static Logger logger = Logger.getLogger(JNLPAwareFile.class);

	// Internal
	private File file = null;
	/**
	 * Exactly one of file and fc is set, depending on the constructor; every method tests file
	 * first and otherwise works on fc.
	 */
	private Object fc = null;

	/**
	 * JNLPAwareFile constructor
	 * @param file
	 */
	public JNLPAwareFile(File file) {
		this.file = file;
	}

	/**
	 * JNLPAwareFile constructor
	 * @param fc
	 */
	public JNLPAwareFile(Object fc) {
		this.fc = fc;
	}

	/**
	 * Returns the file name
	 * @return The name
	 */
	public String getName() throws IOException {
		if(file != null) return file.getName();
		// Reflection keeps this class free of javax.jnlp types. The methods are looked up on the
		// interface, as the host's FileContents may be a proxy whose own class is not accessible.
		// Any failure is logged and gives null rather than an exception.
		try { Method m = Class.forName("javax.jnlp.FileContents").getMethod("getName"); return (String)m.invoke(fc); }
		catch(Exception ex) {logger.warn("Failed to call getName on " + fc, ex); return null;}
	}

	/**
	 * Returns a InputStream for the underlying objects
	 * @return The InputStream
	 */
	public InputStream getInputStream() throws IOException {
		if(file != null) return new FileInputStream(file);
		// Same fallback as getName, so callers must handle a null stream.
		try { Method m = Class.forName("javax.jnlp.FileContents").getMethod("getInputStream"); return (InputStream)m.invoke(fc); }
		catch(Exception ex) {logger.warn("Failed to call getInputStream on " + fc, ex); return null;}
	}




}
