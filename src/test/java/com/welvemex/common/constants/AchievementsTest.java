/*
 * Checks that every achievement's id maps back to it, the total of 32, the levels and thresholds
 * of several entries, that getLevels returns a copy, and the values, names and colours of the four
 * levels.
 */
package com.welvemex.common.constants;

import org.junit.Test;

import static org.junit.Assert.*;

public class AchievementsTest {

	@Test
	public void idsLevelsAndThresholdsAsDeclared() {
		for (Achievements a : Achievements.values()) {
			assertSame(a, Achievements.forId(a.getId()));
		}
		// Id 0 maps to no achievement.
		assertNull(Achievements.forId(0));
		assertEquals(32, Achievements.values().length);

		Achievements hasta = Achievements.forId(2);
		assertEquals(Achievements.HastaLaVistaBaby, hasta);
		assertEquals("Hasta la vista, baby!", hasta.getName());
		int[] expected = { 100, 1000, 10000, 60000 };
		for (AchievementLevels l : AchievementLevels.LEVELS) {
			assertTrue(hasta.hasLevel(l));
			// Level values start at 1, so value minus 1 indexes the expected thresholds.
			assertEquals(expected[l.getValue() - 1], hasta.getThreshold(l));
		}
		assertEquals(75, Achievements.TheCondemnedLiveLonger.getThreshold(AchievementLevels.BRONZE));
		// Thresholds may fall as the level rises, 75 for bronze and 20 for platin here.
		assertEquals(20, Achievements.TheCondemnedLiveLonger.getThreshold(AchievementLevels.PLATIN));

		// Only PLATIN, threshold 0; and none at all
		assertTrue(Achievements.KindSoul.hasLevel(AchievementLevels.PLATIN));
		assertFalse(Achievements.KindSoul.hasLevel(AchievementLevels.BRONZE));
		// A level the achievement lacks reads a threshold of 0.
		assertEquals(0, Achievements.KindSoul.getThreshold(AchievementLevels.BRONZE));
		assertTrue(Achievements.PleasedToMeetYouIAmHavoc.getLevels().isEmpty());
		assertTrue(Achievements.MarathonCompleted.isWebOnly());

		// getLevels is a copy
		hasta.getLevels().clear();
		// Clearing the returned set left all four levels in place.
		assertEquals(4, hasta.getLevels().size());

		String[] names = { "Bronze", "Silver", "Gold", "Platin" };
		String[] colors = { "d78900", "d7d7d7", "ffd541", "f6f6f6" };
		for (int v = 1; v <= 4; v++) {
			AchievementLevels l = AchievementLevels.forValue(v);
			assertSame(AchievementLevels.LEVELS[v - 1], l);
			assertEquals(names[v - 1], l.toString());
			assertEquals(colors[v - 1], l.getColor());
		}
		// Values beyond 4 map to no level.
		assertNull(AchievementLevels.forValue(5));
	}
}
