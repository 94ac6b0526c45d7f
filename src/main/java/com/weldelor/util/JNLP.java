package com.weldelor.util;

import com.weldelor.util.logger.Logger;

import java.io.ByteArrayInputStream;

import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;

/**
 * Features:
 *  - file dialogs through the Java Web Start (JNLP) services, which also work in a sandbox
 */
public class JNLP {

	// Logger
	private static Logger logger = Logger.getLogger(JNLP.class);

	/**
	 * Returns whether the JNLP file services can be used, i.e. whether this runs under Web Start
	 * @return Whether or not the services are available
	 */
	public static boolean isAvailable() {
		try {
			ServiceManager.lookup("javax.jnlp.FileOpenService");
			ServiceManager.lookup("javax.jnlp.FileSaveService");
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Lets the user pick a file through the FileOpenService
	 * @param pathHint (can be null)
	 * @param extensions
	 * @return The file's contents, or null if cancelled or failed
	 */
	public static FileContents openFile(String pathHint, String extensions[]) {
		try {
			FileOpenService fos = (FileOpenService)ServiceManager.lookup("javax.jnlp.FileOpenService");
			return fos.openFileDialog(pathHint, extensions);
		} catch(Exception ex) {
			logger.warn("Unable to open a file via JNLP", ex);
			return null;
		}
	}

	/**
	 * Lets the user save data to a file through the FileSaveService
	 * @param pathHint (can be null)
	 * @param extensions
	 * @param name The suggested file name
	 * @param data
	 * @return Whether or not the data has been saved
	 */
	public static boolean saveFile(String pathHint, String extensions[], String name, byte data[]) {
		try {
			FileSaveService fss = (FileSaveService)ServiceManager.lookup("javax.jnlp.FileSaveService");
			return fss.saveFileDialog(pathHint, extensions, new ByteArrayInputStream(data), name) != null;
		} catch(Exception ex) {
			logger.warn("Unable to save " + name + " via JNLP", ex);
			return false;
		}
	}

}
