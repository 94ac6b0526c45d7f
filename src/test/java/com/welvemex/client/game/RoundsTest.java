package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.server.SyncUpdate;

import org.junit.Test;

/**
 * Job 2: SyncUpdate drives the rounds; the countdown runs 15 steps of 20 rounds; income rounds pay.
 */
public class RoundsTest {

	@Test
	public void countdownAndIncomeRounds() throws Exception {
		GameFixture f = new GameFixture(GameFixture.map("Serpent"), Modes.VERSUS, null, null, 1, 2, 0, 0);
		// no rounds granted, none simulated
		f.game.onTick(false);
		assertEquals(0, f.round());

		f.run(20);
		assertEquals(20, f.round());
		assertEquals(14, f.game.getStartCounter());
		f.run(279);
		assertFalse(f.game.hasStarted());
		f.run(1);
		assertTrue(f.game.hasStarted());
		assertEquals(200, f.me().getRealCredits());

		// the first income round follows at once, the next 300 rounds later
		f.run(1);
		assertEquals(1, f.game.getIncomeRound());
		assertEquals(250, f.me().getRealCredits());
		f.run(299);
		assertEquals(250, f.me().getRealCredits());
		f.run(1);
		assertEquals(2, f.game.getIncomeRound());
		assertEquals(300, f.me().getRealCredits());

		// a backlog is caught up two rounds a tick, never past the rounds the server granted
		f.game.onUplinkMessage(new SyncUpdate(40));
		for (int i = 0; i < 40; i++) {
			f.game.onTick(false);
		}
		assertEquals(f.game.getServerRoundId(), f.round());

		// a tick thread that keeps skipping still renders every 11th frame
		Thread.sleep(1100);
		for (int i = 0; i < 11; i++) {
			f.game.onTick(true);
		}
		assertEquals(1, f.game.getFramePerSecond());
	}
}
