package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvemex.common.constants.Creeps;
import com.welvemex.common.protocol.client.KillCountNotification;
import com.welvemex.common.protocol.server.GameOverNotification;

import org.junit.Test;

/**
 * Job 6: game over of each context; when all are over the game stops gracefully and sends the kill
 * counts; the winner's own context passes its integrity check.
 */
public class GameOverTest {

	@Test
	public void gameOver() throws Exception {
		GameFixture f = new GameFixture(GameFixture.ROW_MAP, 1, 2, 0, 0);
		Context opponent = f.game.getContextByIndex(1);

		f.feed(new GameOverNotification(f.round(), 1, false));
		assertTrue(opponent.isGameOver());
		assertEquals(0, opponent.getLives());
		assertTrue(f.game.isRunning());

		f.me().addKill(Creeps.SCOUT);
		f.feed(new GameOverNotification(f.round(), 0, true));
		assertTrue(f.pc().isWinner());
		assertTrue(f.pc().checkIntegrity());
		assertTrue(f.game.isGameOver());
		assertFalse(f.game.isRunning());
		KillCountNotification kc = f.last(KillCountNotification.class);
		assertEquals(1, kc.getKillCounts()[Creeps.SCOUT.getIndex() - 1]);
	}
}
