package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvemex.client.game.grid.Cell;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.common.Point;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.Strategies;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.protocol.client.BuildTowerRequest;
import com.welvemex.common.protocol.client.ChangeStrategyRequest;
import com.welvemex.common.protocol.client.KillCountNotification;
import com.welvemex.common.protocol.client.SellTowerRequest;
import com.welvemex.common.protocol.client.UpgradeTowerRequest;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.TowerActionFailedNotification;
import com.welvemex.common.protocol.server.TowerBuiltNotification;
import com.welvemex.common.protocol.server.TowerSoldExecuteNotification;
import com.welvemex.common.protocol.server.TowerSoldNotification;
import com.welvemex.common.protocol.server.TowerStrategyChangedNotification;
import com.welvemex.common.protocol.server.TowerUpgradedNotification;

import org.junit.Test;

/**
 * Job 3: tower actions go to the server and take effect with its notifications; an active tower
 * kills a creep in range, and the kill counts for its owner.
 */
public class TowerTest {

	/** Asks for the strategy change and answers it as the server does */
	private static void strategy(GameFixture f, Strategies s, boolean locked, boolean disabled, Strategies sentValue) {
		assertTrue(f.pc().changeSelectedTowerStrategy(s, locked, disabled));
		assertEquals(new ChangeStrategyRequest(f.round(), 7, sentValue, locked), f.last(ChangeStrategyRequest.class));
		f.feed(new TowerStrategyChangedNotification(f.round(), 0, 7, 1, sentValue, locked, 0));
	}

	@Test
	public void towerActions() throws Exception {
		GameFixture f = new GameFixture(GameFixture.ROW_MAP, 1, 2, 0, 0);
		PlayerContext pc = f.pc();
		Cell cell = pc.getGrid().getCell(5, 1);

		// build: charged at once, inactive until the notification and its delay
		assertTrue(pc.buildTower(Towers.GUN1, cell));
		assertEquals(235, f.me().getRealCredits());
		assertEquals(new BuildTowerRequest(f.round(), Towers.GUN1, new Point(5, 1)), f.last(BuildTowerRequest.class));
		assertFalse(cell.getTower().isActive());
		f.feed(new TowerBuiltNotification(f.round(), 0, 7, Towers.GUN1, new Point(5, 1), 1, 3));
		Tower t = pc.findTower(7);
		assertSame(t, cell.getTower());
		assertEquals(1, pc.getTowers().length);
		assertEquals(235, f.me().getRealCredits());
		assertFalse(t.isActive());
		f.run(3);
		assertTrue(t.isActive());

		// upgrade: one at a time
		pc.setSelectedTower(t);
		assertTrue(pc.upgradeSelectedTower());
		assertFalse(pc.upgradeSelectedTower());
		assertEquals(new UpgradeTowerRequest(f.round(), 7), f.last(UpgradeTowerRequest.class));
		assertEquals(205, f.me().getRealCredits());
		f.feed(new TowerUpgradedNotification(f.round(), 0, 7, 1, 0));
		assertEquals(Towers.GUN2, t.getType());
		assertEquals(205, f.me().getRealCredits());

		// strategy, lock, disable (sends DISABLED, keeps the strategy), enable (sends it back)
		strategy(f, Strategies.WEAKEST, false, false, Strategies.WEAKEST);
		assertTrue(pc.toggleLockStrategy());
		f.feed(new TowerStrategyChangedNotification(f.round(), 0, 7, 1, Strategies.WEAKEST, true, 0));
		assertTrue(t.getStrategy().isLocked());
		strategy(f, Strategies.WEAKEST, true, true, Strategies.DISABLED);
		assertTrue(t.isDisabled());
		assertEquals(Strategies.WEAKEST, t.getStrategy().getType());
		assertTrue(pc.toggleDisabled());
		assertEquals(new ChangeStrategyRequest(f.round(), 7, Strategies.WEAKEST, true), f.last(ChangeStrategyRequest.class));
		f.feed(new TowerStrategyChangedNotification(f.round(), 0, 7, 1, Strategies.WEAKEST, true, 0));
		assertFalse(t.isDisabled());

		// a failed build is refunded and its tower removed
		Cell other = pc.getGrid().getCell(6, 1);
		assertTrue(pc.buildTower(Towers.GUN1, other));
		assertEquals(190, f.me().getRealCredits());
		f.feed(new TowerActionFailedNotification(f.round(), 0, 1, 0, new Point(6, 1), 15));
		assertEquals(205, f.me().getRealCredits());
		assertNull(other.getTower());
		assertEquals(1, pc.getTowers().length);

		// a creep walking past dies; the kill is counted for the owner and sent
		f.feed(new CreepBuiltNotification(f.round(), 0, 5, Creeps.RUNNER, 2, 0, false, false));
		f.run(150);
		assertEquals(0, pc.getCreepsCopy().length);
		assertEquals(1, f.last(KillCountNotification.class).getKillCounts()[0]);
		assertEquals(20, pc.getLives());

		// sell, then executed: refunded and removed
		pc.setSelectedTower(t);
		assertTrue(pc.sellSelectedTower());
		assertEquals(new SellTowerRequest(f.round(), 7), f.last(SellTowerRequest.class));
		f.feed(new TowerSoldNotification(f.round(), 0, 7, 2));
		assertTrue(t.isSelling());
		f.feed(new TowerSoldExecuteNotification(f.round(), 0, 7));
		assertEquals(205 + Towers.GUN2.getSellPrice(), f.me().getRealCredits());
		assertNull(cell.getTower());
		assertEquals(0, pc.getTowers().length);
	}
}
