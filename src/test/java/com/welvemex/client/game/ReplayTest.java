package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.client.KillCountNotification;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.LifeLostNotification;
import com.welvemex.common.protocol.server.SyncUpdate;
import com.welvemex.common.replay.ReplayPlayer;
import com.welvemex.common.replay.ReplayReader;
import com.welvemex.common.replay.ReplayWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 8: a recorded game (without a config) plays back, round by round, to its end.
 */
public class ReplayTest {

	@Test
	public void playback() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ReplayWriter w = new ReplayWriter(GameFixture.info(Modes.VERSUS),
				Arrays.asList(new ReplayPlayer(1, "p1", "en", "de", 0, 0), new ReplayPlayer(2, "p2", "en", "de", 0, 0), null, null), 42L, out);
		w.writeData(0, new SyncUpdate(400));
		w.writeData(310, new CreepBuiltNotification(310, 0, 3, Creeps.RUNNER, 2, 0, false, false));
		w.writeData(350, new LifeLostNotification(350, 0, 2, Creeps.RUNNER, 19));
		w.close(null);
		ReplayReader reader = new ReplayReader(new ByteArrayInputStream(out.toByteArray()));
		assertNull(reader.getConfig());

		GameFixture f = new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.VERSUS, reader.getConfig(), reader, 1, 2);
		assertTrue(f.game.isReplay() && f.game.isSpectating());
		Context first = f.game.getContextByIndex(0);
		while (f.game.isRunning() && f.round() < 320) {
			f.game.onTick(false);
		}
		assertEquals(1, first.getCreepsCopy().length);
		first.getSelf().addKill(Creeps.RUNNER);
		for (int i = 0; i < 200 && f.game.isRunning(); i++) {
			f.game.onTick(false);
		}
		assertFalse(f.game.isRunning());
		assertEquals(400, f.round());
		assertEquals(19, first.getLives());
		// nothing is sent while watching
		assertTrue(f.sent(KillCountNotification.class).isEmpty());
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(f.screen.getChatBox().getText().contains("Replay has finished."));
	}
}
