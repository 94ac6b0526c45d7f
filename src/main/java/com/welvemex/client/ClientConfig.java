/*
 * The user's options with their defaults, read once from an ini file by the constructor and
 * written back by save(). Each key is parsed on its own, so a missing or bad value keeps only that
 * option at its default. The setters change memory only; nothing reaches the file until save() is
 * called.
 */
package com.welvemex.client;

import com.weldelor.io.IniMap;
import com.weldelor.io.IniUtil;
import com.weldelor.util.logger.Logger;
import com.welvemex.common.constants.GraphicsQualities;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The user's options, kept in an ini file (-config=FILE, else ~/.welvemex/options.ini).
 */
public class ClientConfig {

	private static Logger logger = Logger.getLogger(ClientConfig.class.getName());

	/**
	 * Fixed by the constructor; save() writes here even if the file did not exist when loading.
	 */
	private File file;

	private GraphicsQualities graphicsQuality = GraphicsQualities.HIGH;
	/**
	 * 0 = no preference, 1 to 4 = the preferred context location (index + 1).
	 */
	private int playingPosition = 0;
	private boolean useInterpolation = true;
	private boolean soundMuted = false;
	private boolean hoveredShortcuts = false;
	private boolean recordReplay = false;
	private boolean licenseAccepted = false;

	/**
	 * Reads the options from the file if it exists; a null filename means the default file.
	 */
	public ClientConfig(String filename) {
		if (filename == null || filename.length() == 0) {
			filename = System.getProperty("user.home") + File.separator + ".welvemex" + File.separator + "options.ini";
		}
		file = new File(filename);
		// No file yet: every option keeps its default and nothing is logged.
		if (!file.exists()) return;
		try {
			IniMap ini = IniUtil.load(file);
			try {
				// valueOf needs the exact constant name, and a missing key gives null; both throw
				// and are caught.
				graphicsQuality = GraphicsQualities.valueOf(ini.get("quality"));
			} catch (Exception ex) {
				// unknown or missing: keep the default
			}
			try {
				// Clamped to 0..4, so "9" gives 4 and "-2" gives 0; a missing or non-numeric value
				// keeps 0.
				playingPosition = Math.max(0, Math.min(4, Integer.parseInt(ini.get("position"))));
			} catch (Exception ex) {
				// keep the default
			}
			useInterpolation = readBoolean(ini, "interpolation", useInterpolation);
			soundMuted = readBoolean(ini, "muted", soundMuted);
			hoveredShortcuts = readBoolean(ini, "hoveredShortcuts", hoveredShortcuts);
			recordReplay = readBoolean(ini, "recordReplay", recordReplay);
			licenseAccepted = readBoolean(ini, "licenseAccepted", licenseAccepted);
			logger.info("Options loaded from " + file);
		} catch (Exception ex) {
			logger.warn("Unable to read options from " + file, ex);
		}
	}

	/**
	 * A missing key or empty value (null in IniMap) keeps the default; any other text but "true"
	 * in any case, e.g. "yes", gives false.
	 */
	private static boolean readBoolean(IniMap ini, String key, boolean def) {
		String v = ini.get(key);
		return v == null ? def : "true".equalsIgnoreCase(v);
	}

	/**
	 * Writes every option in a form the constructor reads back: the enum's name(), digits and
	 * "true"/"false".
	 */
	public synchronized void save() {
		IniMap ini = new IniMap();
		ini.put("quality", graphicsQuality.name());
		ini.put("position", playingPosition + "");
		ini.put("interpolation", useInterpolation + "");
		ini.put("muted", soundMuted + "");
		ini.put("hoveredShortcuts", hoveredShortcuts + "");
		ini.put("recordReplay", recordReplay + "");
		ini.put("licenseAccepted", licenseAccepted + "");
		try {
			// Creates the folder for the first save; if that fails, FileOutputStream throws and
			// the failure is logged.
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			IniUtil.save(ini, new FileOutputStream(file));
			logger.info("Options saved to " + file);
		} catch (Exception ex) {
			logger.warn("Unable to save options to " + file, ex);
		}
	}

	public GraphicsQualities getGraphicsQuality() {
		return graphicsQuality;
	}

	public void setGraphicsQuality(GraphicsQualities graphicsQuality) {
		this.graphicsQuality = graphicsQuality;
	}

	public int getPlayingPosition() {
		return playingPosition;
	}

	/**
	 * Not clamped here; a saved 7 comes back as 4 on the next load.
	 */
	public void setPlayingPosition(int playingPosition) {
		this.playingPosition = playingPosition;
	}

	public boolean isUseInterpolation() {
		return useInterpolation;
	}

	public void setUseInterpolation(boolean useInterpolation) {
		this.useInterpolation = useInterpolation;
	}

	public boolean isSoundMuted() {
		return soundMuted;
	}

	public void setSoundMuted(boolean soundMuted) {
		this.soundMuted = soundMuted;
	}

	public boolean isHoveredShortcuts() {
		return hoveredShortcuts;
	}

	public void setHoveredShortcuts(boolean hoveredShortcuts) {
		this.hoveredShortcuts = hoveredShortcuts;
	}

	public boolean isRecordReplay() {
		return recordReplay;
	}

	public void setRecordReplay(boolean recordReplay) {
		this.recordReplay = recordReplay;
	}

	public boolean isLicenseAccepted() {
		return licenseAccepted;
	}

	/**
	 * Only kept in memory until save() is called.
	 */
	public void setLicenseAccepted(boolean licenseAccepted) {
		this.licenseAccepted = licenseAccepted;
	}
}
