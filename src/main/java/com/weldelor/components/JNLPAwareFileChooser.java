package com.weldelor.components;

import com.weldelor.util.JNLP;

import java.io.File;
import java.io.FileOutputStream;

import javax.jnlp.FileContents;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Features:
 *  - JNLP aware file chooser
 */
public class JNLPAwareFileChooser extends JPanel {

	// Internal
	private static boolean jnlp = false;

	static {
		// Probing a javax.jnlp class and catching Throwable lets a missing JNLP runtime fall back
		// to the Swing dialogs instead of failing class initialisation.
		try { Class.forName("javax.jnlp.UnavailableServiceException"); jnlp = JNLP.isAvailable(); }
		catch(Throwable t) { jnlp = false; }
	}

	/**
	 * Opens a file
	 * @param pathHint 
	 * @param extensions
	 */
	public static JNLPAwareFile openFile(String pathHint, String extensions[]) {

		/* JNLP */
		if(jnlp) {

			FileContents fc = JNLP.openFile(pathHint, extensions);
			// A cancelled JNLP dialog gives null, which reaches the final return null; the Swing
			// chooser is not tried then.
			if(fc != null) return new JNLPAwareFile(fc);

		}

		/* Swing */
		else {

			// Switch to system look
			LookAndFeel laf = UIManager.getLookAndFeel();
			// The system look is used only while the dialog is shown, and the previous one is
			// restored afterwards. Failures either way are ignored.
			try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
			catch(Exception ex) {} 

			// Open file chooser
			JFileChooser fc = new JFileChooser();
			// Only the given extensions are offered. SimpleFileFilter reads extensions[0], so the
			// array must be non-empty.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileFilter(new SimpleFileFilter(extensions, null));
			if(pathHint != null) fc.setCurrentDirectory(new File(pathHint));
			int opt = fc.showOpenDialog(null);

			// Switch back to our look
			try { UIManager.setLookAndFeel(laf); }
			catch(Exception ex) {} 

			if(opt == JFileChooser.APPROVE_OPTION) return new JNLPAwareFile(fc.getSelectedFile());

		}
		return null;
	}

	/**
	 * Saves a file
	 * @param pathHint
	 * @param extensions
	 * @param name
	 * @param data
	 * @return Return whether or not saving was successful
	 */
	public static boolean saveFile(String pathHint, String extensions[], String name, byte data[]) {

		/* JNLP */
		if(jnlp) {

			return JNLP.saveFile(pathHint, extensions, name, data);

		}

		/* Swing */
		else {

			// Switch to system look
			LookAndFeel laf = UIManager.getLookAndFeel();
			try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
			catch(Exception ex) {} 

			// Open file chooser
			JFileChooser fc = new JFileChooser();
			fc.setAcceptAllFileFilterUsed(false);
			fc.setSelectedFile(new File(name));
			fc.setFileFilter(new SimpleFileFilter(extensions, null));
			if(pathHint != null) fc.setCurrentDirectory(new File(pathHint));
			int opt = fc.showSaveDialog(null);

			// Switch back to our look
			try { UIManager.setLookAndFeel(laf); }
			catch(Exception ex) {} 

			// A failure to open or write the file is swallowed and reported only as false.
			if(opt == JFileChooser.APPROVE_OPTION) {
				try(FileOutputStream fos = new FileOutputStream(fc.getSelectedFile())) {
					fos.write(data);
					return true;
				} catch(Exception ex) {}
			}

		}
		return false;
	}




}
