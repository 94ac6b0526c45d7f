/*
 * Checks that a GameConfig's text matches GameConfig.REGEXP inside a longer line, parses back from
 * its groups and re-prints the same text, and that the three credit codes pick the creep's bounty,
 * income or price.
 */
package com.welvemex.common;

import com.welvemex.common.constants.Creeps;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class GameConfigTest {

	@Test
	public void parsesInsideALargerLineAndCodesPickTheCreepValue() {
		GameConfig config = new GameConfig(250, 40, -4, -1, 2, 5, true);
		// One group precedes the config, so the trailing word is group 9 and the config's seven
		// groups start after offset 1.
		Matcher m = Pattern.compile("(\\w+) " + GameConfig.REGEXP + " (\\w+)").matcher("start " + config + " end");
		assertTrue(m.matches());
		GameConfig back = new GameConfig(m, 1);
		assertEquals(config.toString(), back.toString());
		assertTrue(back.isTransferCreeps());
		assertEquals("end", m.group(9));
		assertFalse(Pattern.matches(GameConfig.REGEXP, "-1 0 0 0 0 0 0"));
		assertFalse(Pattern.matches(GameConfig.REGEXP, "0 0 0 0 0 0 2"));

		Creeps c = Creeps.TITAN;
		// Codes 4, 2 and 1 select bounty, income and price, a minus sign negates the value, and 0,
		// 3, −3 and 5 give zero.
		int[][] cases = { { 4, c.getBounty() }, { -4, -c.getBounty() }, { 2, c.getIncome() }, { -2, -c.getIncome() },
				{ 1, c.getPrice() }, { -1, -c.getPrice() }, { 0, 0 }, { 3, 0 }, { -3, 0 }, { 5, 0 } };
		for (int[] k : cases) {
			GameConfig g = new GameConfig(0, 0, k[0], k[0], k[0], 0, false);
			assertEquals("code " + k[0], k[1], g.getCreditsPerKill(c));
			assertEquals("code " + k[0], k[1], g.getCreditsPerSend(c));
			assertEquals("code " + k[0], k[1], g.getIncomePerSend(c));
		}
	}
}
