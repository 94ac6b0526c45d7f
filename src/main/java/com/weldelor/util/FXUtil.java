package com.weldelor.util;

import com.weldelor.util.logger.Logger;

import java.lang.reflect.InvocationTargetException;

/**
 * Features:
 *  - finds JavaFX on the class path and starts its toolkit, without a compile-time dependency on it
 */
public class FXUtil {

	// Logger
	private static Logger logger = Logger.getLogger(FXUtil.class);

	// Internal
	private static volatile boolean loaded = false;
	private static boolean failed = false;

	/**
	 * Returns whether JavaFX is on the class path and its toolkit runs
	 * @return Whether or not JavaFX can be used
	 */
	public static boolean isLoaded() { return loaded; }

	/**
	 * Looks for JavaFX (with its Swing bridge) and starts its toolkit. Never throws: no JavaFX, no
	 * display or a broken native library all give false. A failed start is not tried again, since
	 * JavaFX cannot start its toolkit twice (a second try would wait for ever).
	 * @return Whether or not JavaFX can be used now
	 */
	public static synchronized boolean load() {
		if(loaded || failed) return loaded;
		try {
			Class.forName("javafx.embed.swing.JFXPanel");
			Class<?> platform = Class.forName("javafx.application.Platform");
			try { platform.getMethod("startup", Runnable.class).invoke(null, (Runnable)() -> {}); }
			catch(InvocationTargetException ex) {
				// An already running toolkit is fine, any other failure is not
				if(!(ex.getCause() instanceof IllegalStateException)) throw ex.getCause();
			}
			// Closing the last JavaFX view must not end the toolkit: later views need it again
			platform.getMethod("setImplicitExit", boolean.class).invoke(null, false);
			loaded = true;
		} catch(Throwable t) {
			failed = true;
			logger.warn("JavaFX is not available: " + t);
		}
		return loaded;
	}

}
