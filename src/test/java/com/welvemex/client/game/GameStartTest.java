package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvemex.client.CommonClient;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.Modes;

import java.util.List;

import org.junit.Test;

/**
 * Job 1: the contexts a game starts with.
 */
public class GameStartTest {

	private static Game start(String map, int... seats) throws Exception {
		return new GameFixture(GameFixture.map(map), Modes.VERSUS, null, null, seats).game;
	}

	@Test
	public void layouts() throws Exception {
		// 16x16, four seats, two of them empty: own PlayerContext with the mode's start values
		Game g = start("Serpent", 1, 0, 3, 0);
		List<Context> cs = g.getContexts();
		assertEquals(4, cs.size());
		assertTrue(cs.get(1) instanceof EmptyContext && cs.get(3) instanceof EmptyContext);
		assertTrue(cs.get(2) instanceof OpponentContext);
		assertSame(g.getPlayerContext(), cs.get(0));
		assertEquals(ContextLocations.TOPLEFT, cs.get(0).getLocation());
		assertEquals(200, g.getPlayerContext().getSelf().getRealCredits());
		assertEquals(50, g.getPlayerContext().getSelf().getIncome());
		assertEquals(20, cs.get(0).getLives());
		assertEquals(2, g.getNumUsedContexts());

		// 32x16 and 16x32: two contexts of two players, sharing the income
		for (String map : new String[] { "Longway", "Tower" }) {
			g = start(map, 1, 2, 3, 4);
			assertEquals(2, g.getContexts().size());
			assertEquals(2, g.getPlayerContext().getNumPlayers());
			assertEquals(25, g.getPlayerContext().getSelf().getIncome());
			assertEquals(ContextLocations.BOTTOMRIGHT, g.getContexts().get(1).getLocation());
		}
		assertTrue(g.getPlayerContext().containsPlayerId(4)); // 16x32: seats 0 and 3

		// a lone player, and 32x32: one centred context
		assertTrue(start("Serpent", 1, 0, 0, 0).getContexts().get(0).isDrawCentered());
		g = start("Arena", 2, 1, 0, 0);
		assertEquals(1, g.getContexts().size());
		assertTrue(g.getPlayerContext().isDrawCentered());

		// a pro player's preferred position swaps the contexts
		CommonClient cc = GameFixture.client();
		cc.setPro(true);
		cc.getConfig().setPlayingPosition(3);
		try {
			g = start("Serpent", 1, 2, 0, 0);
			assertEquals(ContextLocations.BOTTOMRIGHT, g.getPlayerContext().getLocation());
			assertEquals(ContextLocations.TOPLEFT, g.getContextByIndex(2).getLocation());
			assertEquals(0, g.getPlayerContext().getIndex());
		} finally {
			cc.setPro(false);
			cc.getConfig().setPlayingPosition(0);
		}
	}
}
