/*
 * Announces an achievement level reached by a named player. The name is group 1, and the
 * achievement and level follow as raw ints in groups 2 and 3. They are stored as ints, so
 * compile() always writes back exactly the numbers that were parsed.
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.constants.AchievementLevels;
import com.welvemex.common.constants.Achievements;

import java.util.regex.Matcher;

/**
 * A player reached a level of an achievement (ids of Achievements, values of AchievementLevels).
 */
public class AchievementUnlockedNotification extends ServerMessage {

	public static final String REGEXP = pattern(STR, INT, INT);

	private String playerName;
	private int achievementId;
	private int level;

	public AchievementUnlockedNotification(String playerName, int achievementId, int level) {
		this.playerName = playerName;
		this.achievementId = achievementId;
		this.level = level;
	}

	public AchievementUnlockedNotification(Matcher m) {
		this(m.group(1), intOf(m, 2), intOf(m, 3));
	}

	public String getPlayerName() {
		return playerName;
	}

	/**
	 * Looks up the enum through Achievements.forId on every call; the stored value stays the raw
	 * id that compile() sends.
	 */
	public Achievements getAchievement() {
		return Achievements.forId(achievementId);
	}

	public AchievementLevels getLevel() {
		return AchievementLevels.forValue(level);
	}

	@Override
	public String compile() {
		return line(playerName, achievementId, level);
	}
}
