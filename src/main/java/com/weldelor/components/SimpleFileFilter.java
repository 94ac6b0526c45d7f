package com.weldelor.components;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Features:
 *  - file filter accepting directories and files with the given extensions
 */
public class SimpleFileFilter extends FileFilter {

	// Internal
	private String extensions[];
	private String description;

	/**
	 * SimpleFileFilter constructor
	 * @param extensions
	 * @param description (can be null)
	 */
	public SimpleFileFilter(String extensions[], String description) {
		this.extensions = extensions;
		// With no description, the first extension names the type: {"ini","txt"} gives "INI file".
		// An empty array throws here.
		if(description != null) this.description = description;
		else this.description = this.extensions[0].toUpperCase() + " file";
	}

	/**
	 * Accepts a file
	 * @param f
	 * @return The filter result
	 */
	public boolean accept(File f) {
		if(f == null) return false;
		// Directories always pass so the chooser can still navigate into them.
		if(f.isDirectory()) return true;
		for(String extension : extensions) {
			// The file name is lowercased before matching, so extensions are expected in lower
			// case and without the dot.
			if(f.getName().toLowerCase().endsWith("." + extension)) return true;
		}
		return false;
	}

	/**
	 * Returns a description of this file filter.
	 * @return The description
	 */
	public String getDescription() {
		String exts = "";
		for(int i = 0; i < extensions.length; i++) {
			String ext = extensions[i];
			if(exts.length() > 0) exts += ", ";
			exts += "*." + ext;
		}
		// For {"ini","txt"} and no description this gives "INI file (*.ini, *.txt)".
		return description + " (" + exts + ")";
	}

	/**
	 * Returns the description
	 * @return The description
	 */
	public String toString() { return getDescription(); }





}
