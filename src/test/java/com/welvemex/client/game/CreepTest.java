package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvemex.client.game.creeps.Creep;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.protocol.client.BuildCreepRequest;
import com.welvemex.common.protocol.client.CreepEscapedNotification;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.KillCountAck;
import com.welvemex.common.protocol.server.LifeLostNotification;
import com.welvemex.common.protocol.server.TransferCreepNotification;

import org.junit.Test;

/**
 * Job 4: sending creeps and waves, creeps walking to the end, lives, transfers and kill credits.
 */
public class CreepTest {

	private static void awaitRequests(GameFixture f, int n) throws InterruptedException {
		for (int i = 0; i < 50 && f.sent(BuildCreepRequest.class).size() < n; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertEquals(n, f.sent(BuildCreepRequest.class).size());
	}

	@Test
	public void creeps() throws Exception {
		GameFixture f = new GameFixture(GameFixture.ROW_MAP, 1, 2, 0, 0);
		PlayerContext pc = f.pc();
		Context opponent = f.game.getContextByIndex(1);

		// send one: charged, asked for; the built notification settles it and pays the income
		assertTrue(pc.sendCreep(Creeps.RUNNER));
		assertEquals(245, f.me().getRealCredits());
		assertEquals(new BuildCreepRequest(f.round(), Creeps.RUNNER), f.last(BuildCreepRequest.class));
		f.feed(new CreepBuiltNotification(f.round(), 1, 11, Creeps.RUNNER, 1, 0, false, false));
		assertEquals(1, opponent.getCreepsCopy().length);
		assertEquals(245, f.me().getRealCredits());
		assertEquals(51, f.me().getIncome());

		// a wave: several sends with pauses; once complete, the next wave may start
		Thread.sleep(200);
		assertTrue(pc.sendCreepsWave(Creeps.SCOUT));
		assertFalse(pc.sendCreepsWave(Creeps.SCOUT));
		awaitRequests(f, 6);
		assertEquals(245 - 5 * 15, f.me().getRealCredits());
		assertTrue(pc.sendCreepsWave(Creeps.RUNNER));
		awaitRequests(f, 11);

		// an incoming creep walks to the end: reported to the server, which takes a life
		f.feed(new CreepBuiltNotification(f.round(), 0, 12, Creeps.RUNNER, 2, 0, false, false));
		f.run(300);
		assertEquals(0, pc.getCreepsCopy().length);
		assertEquals(0, opponent.getCreepsCopy().length);
		assertEquals(1, f.sent(CreepEscapedNotification.class).size());
		assertEquals(new CreepEscapedNotification(f.last(CreepEscapedNotification.class).getRoundId(), 12, Creeps.RUNNER, 2, 40, 0),
				f.last(CreepEscapedNotification.class));
		f.feed(new LifeLostNotification(f.round(), 0, 2, Creeps.RUNNER, 19));
		assertEquals(19, pc.getLives());

		// a transferred creep keeps its health
		f.feed(new TransferCreepNotification(f.round(), 0, 13, Creeps.BRUTE, 2, 100, 1, 0));
		Creep c = pc.getCreepsCopy()[0];
		assertEquals(100, c.getHealth());
		assertEquals(1, c.getTransferCount());

		// acknowledged kills pay the bounty
		long credits = f.me().getRealCredits();
		int[] kills = new int[16];
		kills[0] = 3;
		f.feed(new KillCountAck(f.round(), 0, kills));
		assertEquals(credits + 3 * Creeps.RUNNER.getBounty(), f.me().getRealCredits());
	}
}
