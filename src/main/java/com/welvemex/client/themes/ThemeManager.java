package com.welvemex.client.themes;

import com.welvemex.common.constants.Creeps;

/**
 * Gives the themes in use. There is one creep sound theme: each creep type has its own incoming
 * and escape sound.
 */
public class ThemeManager {

	private static ThemeManager instance = null;

	public static synchronized ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}

	private CreepSoundTheme creepSoundTheme = new CreepSoundTheme("sounds/creeps/");

	public CreepSoundTheme getCreepSoundTheme() {
		return creepSoundTheme;
	}

	/**
	 * The sounds of the creep types, found under a resource folder as NN-incoming.wav and
	 * NN-escape.wav (NN = the type's index, 01 to 16).
	 */
	public static class CreepSoundTheme {

		private String folder;

		public CreepSoundTheme(String folder) {
			this.folder = folder;
		}

		public CreepSpec getCreepSpec(Creeps type) {
			return new CreepSpec(folder + String.format("%02d", type.getIndex()));
		}
	}

	/**
	 * The sounds of one creep type.
	 */
	public static class CreepSpec {

		private String prefix;

		private CreepSpec(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * Played when a creep of this type enters the own area.
		 */
		public void playIncomingSound() {
			UISounds.play(prefix + "-incoming.wav");
		}

		/**
		 * Played when a creep of this type reaches the end of its way.
		 */
		public void playEscapeSound() {
			UISounds.play(prefix + "-escape.wav");
		}
	}
}
