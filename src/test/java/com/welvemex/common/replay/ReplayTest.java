/*
 * Writes a replay into memory with one seat, a seed and four messages stamped with rounds, then
 * reads it back: the header must match, and nextMessage(round) yields, in order, each message
 * stamped at or before that round, null once none is due, and EOFException when the replay is
 * over. A replay with no seats, messages or picture ends at once.
 */
package com.welvemex.common.replay;

import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.client.CreateGameRequest;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.ServerMessage;
import com.welvemex.common.protocol.server.SyncUpdate;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import static org.junit.Assert.*;

public class ReplayTest {

	@Test
	public void readerGivesBackWhatTheWriterWroteRoundByRound() throws Exception {
		GameInfo info = new GameInfo(4L, new CreateGameRequest("Duel", "Serpent", Modes.VERSUS, 2, "pw", 0, 3000, true,
				true, null), "Alice");
		ReplayPlayer alice = new ReplayPlayer(2, "Alice", "en", "DE", 1200, 900);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ReplayWriter writer = new ReplayWriter(info, Arrays.asList(alice, null, null, null), 42L, out);
		ServerMessage[] messages = { new SyncUpdate(5), new ChatMessage("Alice", "gl", false),
				new CreepBuiltNotification(7, 0, 1, Creeps.RUNNER, 2, 50, false, false), new SyncUpdate(20) };
		// The round each message is written at; two share round 0.
		long[] rounds = { 0, 0, 5, 12 };
		for (int i = 0; i < messages.length; i++) {
			writer.writeData(rounds[i], messages[i]);
		}
		writer.close(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		// The file name ends with the game id and name and the .ctdr extension.
		assertTrue(ReplayWriter.buildFilename(info).endsWith("-4-Duel.ctdr"));

		ReplayReader reader = new ReplayReader(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(info.toString(), reader.getInfo().toString());
		assertEquals(42L, reader.getSeed());
		assertEquals(alice.compile(), reader.getPlayers()[0].compile());
		assertNull(reader.getPlayers()[3]);

		int i = 0;
		// Drains each round until null: two messages come out before round 5 and three from then
		// on.
		for (long round = 0; round < 12; round++) {
			ServerMessage m;
			while ((m = reader.nextMessage(round)) != null) {
				assertEquals(rounds[i], round);
				assertEquals(messages[i++], m);
			}
			assertEquals(round >= 5 ? 3 : 2, i);
		}
		assertEquals(messages[3], reader.nextMessage(12));
		// The rounds the last SyncUpdate granted still pass, then the replay ends
		assertNull(reader.nextMessage(31));
		try {
			// The last SyncUpdate came at round 12 and granted 20 rounds, so round 31 still
			// returns null and 32 is past the end.
			reader.nextMessage(32);
			fail("EOF expected");
		} catch (EOFException expected) {
		}
		// No seats, no messages, no picture
		out = new ByteArrayOutputStream();
		// A replay written with empty seats and no picture.
		new ReplayWriter(info, Arrays.asList(null, null, null, null), 1L, out).close(null);
		reader = new ReplayReader(new ByteArrayInputStream(out.toByteArray()));
		assertNull(reader.getPlayers()[0]);
		try {
			// With no messages the first read already hits the end.
			reader.nextMessage(0);
			fail("EOF expected");
		} catch (EOFException expected) {
		}
	}
}
