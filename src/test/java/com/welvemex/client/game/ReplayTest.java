/*
 * Covers replays and the messages only a server sends. replay() records a two-player game in
 * memory with ReplayWriter. loadReplay opens that recording through the lobby's Load replay button
 * and its file chooser. playback runs a recording through a GameFixture until it ends. recording
 * reads the private replayWriter field to see which games record, then reads a saved file back
 * message by message. serverOnlyMessages checks the state changes and chat lines that such
 * messages leave behind.
 */
package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.weldelor.components.JNLPAwareFileChooserTest.approve;
import static com.weldelor.components.JNLPAwareFileChooserTest.user;
import static org.junit.Assert.assertTrue;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.CommonClient;
import com.welvemex.client.CommonClientTest;
import com.welvemex.client.ui.common.Button;
import com.welvemex.client.ui.game.GameScreen;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.client.CreateGameRequest;
import com.welvemex.common.protocol.client.KillCountNotification;
import com.welvemex.common.protocol.server.AchievementUnlockedNotification;
import com.welvemex.common.protocol.server.AsyncNotification;
import com.welvemex.common.protocol.server.BetNotification;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.FriendOnlineNotification;
import com.welvemex.common.protocol.server.GameOverNotification;
import com.welvemex.common.protocol.server.GameSavedNotification;
import com.welvemex.common.protocol.server.GameStartNotification;
import com.welvemex.common.protocol.server.LifeLostNotification;
import com.welvemex.common.protocol.server.StateSyncNotification;
import com.welvemex.common.protocol.server.SurvivorHighscoreNotification;
import com.welvemex.common.protocol.server.SyncUpdate;
import com.welvemex.common.replay.ReplayPlayer;
import com.welvemex.common.replay.ReplayReader;
import com.welvemex.common.replay.ReplayWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 8: a recorded game (without a config) plays back, round by round, to its end, also loaded in the
 * lobby without a login, and a live game that starts takes its place; a pro player's live game is
 * recorded and offered for saving. Job 9: what only the real server starts.
 */
public class ReplayTest {

	/**
	 * A fresh folder for each test holds the replay file that is loaded and the recording that is
	 * saved.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the private field by reflection; the recording test treats null as meaning that the
	 * game records nothing.
	 */
	private static Object writer(GameFixture f) throws Exception {
		Field w = Game.class.getDeclaredField("replayWriter");
		w.setAccessible(true);
		return w.get(f.game);
	}

	/** A recorded two-player game: a creep sent at round 310 takes a life at 350, the game ends at 400 */
	private static byte[] replay(GameInfo info) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Seats three and four are null, so this is a two-player game, and seed 42 is the same
		// seed GameFixture passes to its games.
		ReplayWriter w = new ReplayWriter(info,
				Arrays.asList(new ReplayPlayer(1, "p1", "en", "de", 0, 0), new ReplayPlayer(2, "p2", "en", "de", 0, 0), null, null), 42L, out);
		// Granting 400 rounds at round 0 sets the point where playback stops, which is why
		// playback expects to end at round 400.
		w.writeData(0, new SyncUpdate(400));
		w.writeData(310, new CreepBuiltNotification(310, 0, 3, Creeps.RUNNER, 2, 0, false, false));
		w.writeData(350, new LifeLostNotification(350, 0, 2, Creeps.RUNNER, 19));
		w.close(null);
		return out.toByteArray();
	}

	/**
	 * A two-seat game on the map "Twins"; the name tells the loaded replay apart from the live
	 * game.
	 */
	private static GameInfo info(String name) {
		return new GameInfo(1L, new CreateGameRequest(name, "Twins", Modes.VERSUS, 2, "", null, null, true, true, null), "p1");
	}

	/** The lobby's "Load replay", the user choosing a recorded game on a shipped map: the game it shows */
	private Game loadReplay(CommonClient cc) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), replay(info("Recorded")));
		LobbyScreen lobby = LobbyScreen.getInstance();
		// The lobby is pushed on the event thread and only when no screen is shown yet, so the
		// button exists before it is clicked.
		SwingUtilities.invokeAndWait(() -> { if (cc.getCurrentScreen() == null) cc.pushScreen(lobby); });
		// invokeLater, not invokeAndWait, so this thread goes on and answers the file chooser the
		// click opens.
		SwingUtilities.invokeLater(() -> CommonClientTest.find(lobby, Button.class, Translator.__("Load replay")).doClick());
		user(fc -> {
			fc.setSelectedFile(file);
			approve(fc);
		});
		// Polls until the lobby has switched to the replay's GameScreen.
		CommonClientTest.waitFor(() -> cc.getCurrentScreen() instanceof GameScreen);
		return ((GameScreen) cc.getCurrentScreen()).getGame();
	}

	@Test
	public void replayPlaysWithoutLogin() throws Exception {
		CommonClient cc = GameFixture.client();
		// Leaves the client logged out before the replay is loaded.
		cc.onUplinkShutdown(); // logged out: no client id, as before the first login
		Game replay = loadReplay(cc);
		assertTrue(replay.isReplay() && replay.isRunning());
	}

	@Test
	public void liveGameStartStopsAPlayingReplay() throws Exception {
		CommonClient cc = GameFixture.client();
		Game replay = loadReplay(cc);
		LobbyScreen.getInstance().onUplinkMessage(new GameStartNotification(info("Live"), null, "Twins", 7L, new int[] {1, 2, 0, 0}));
		// An empty task run with invokeAndWait lets tasks queued earlier on the event thread
		// finish before the asserts.
		SwingUtilities.invokeAndWait(() -> { }); // where the stopped replay goes back to the lobby
		assertFalse(replay.isRunning());
		Game live = ((GameScreen) cc.getCurrentScreen()).getGame();
		assertTrue(live.isLive() && live.isRunning());
	}

	@Test
	public void recording() throws Exception {
		CommonClient cc = GameFixture.client();
		cc.getConfig().setRecordReplay(true);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// Recording is switched on, but the player is not pro: this versus game gets no
			// writer.
			assertNull(writer(new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.VERSUS, null, null, 1, 2)));
			cc.setPro(true);
			// Pro, but in sandbox mode: still no writer.
			assertNull(writer(new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.SANDBOX, null, null, 1)));
			GameFixture f = new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.VERSUS, null, null, 1, 2);
			f.run(301);
			ChatMessage chat = new ChatMessage("p2", "gl", false);
			f.game.onUplinkMessage(chat);
			f.feed(new GameOverNotification(301, 1, false));
			// The final game over opens the save dialog, so it runs on the pool thread while this
			// thread answers the chooser; get waits at most 10 seconds.
			Future<?> end = pool.submit(() -> f.feed(new GameOverNotification(302, 0, true)));
			File[] saved = new File[1];
			user(fc -> {
				// Keeps the file name the dialog proposes but places the file in the temporary
				// folder.
				saved[0] = new File(tmp.getRoot(), fc.getSelectedFile().getName());
				fc.setSelectedFile(saved[0]);
				approve(fc);
			});
			File file = saved[0];
			end.get(10, TimeUnit.SECONDS);
			// "-1-Test" matches id 1 and the name "Test" of GameFixture.info.
			assertTrue(file.getName(), file.getName().endsWith("-1-Test.ctdr"));
			ReplayReader r = new ReplayReader(new FileInputStream(file));
			assertEquals(42L, r.getSeed());
			assertEquals("p2", r.getPlayers()[1].getName());
			// The asserts pair nextMessage(round) with the next message stored for that round, or
			// null once none is left. SyncUpdate(301) from run(301) arrived at round 0. At 301
			// come the chat, the first game over and the SyncUpdate(1) from feed's run(1). The
			// last game over comes at 302.
			assertEquals(new SyncUpdate(301), r.nextMessage(0));
			assertNull(r.nextMessage(300));
			assertEquals(chat, r.nextMessage(301));
			assertEquals(new GameOverNotification(301, 1, false), r.nextMessage(301));
			assertEquals(new SyncUpdate(1), r.nextMessage(301));
			assertNull(r.nextMessage(301));
			assertEquals(new GameOverNotification(302, 0, true), r.nextMessage(302));
		} finally {
			pool.shutdownNow();
			cc.setPro(false);
			cc.getConfig().setRecordReplay(false);
		}
	}

	@Test
	public void serverOnlyMessages() throws Exception {
		GameFixture f = new GameFixture(GameFixture.ROW_MAP, 1, 2, 0, 0);
		// Messages outside the round flow go straight to onUplinkMessage; the two round-bound ones
		// below go through feed.
		f.game.onUplinkMessage(new BetNotification("p3", "p2", 10, true, false));
		f.game.onUplinkMessage(new AchievementUnlockedNotification("p2", 2, 1));
		f.game.onUplinkMessage(new FriendOnlineNotification("p4"));
		f.game.onUplinkMessage(new SurvivorHighscoreNotification(2, 3, 1));
		f.game.onUplinkMessage(new GameSavedNotification(1L, "KEY"));
		f.feed(new AsyncNotification(f.round(), 1, 2, "lag"));
		// Its last two values, 1234 and 77, are the credits and income asserted below.
		f.feed(new StateSyncNotification(f.round(), 0, 1, 1234, 77));

		assertEquals(1, f.game.getPlayer(2).getBets());
		assertTrue(f.game.isSaved());
		assertEquals("KEY", f.game.getInfo().getKey());
		assertEquals(1234, f.me().getRealCredits());
		assertEquals(77, f.me().getIncome());
		SwingUtilities.invokeAndWait(() -> { });
		// Strips tags and collapses whitespace so the expected lines can be matched as plain text.
		String chat = f.screen.getChatBox().getText().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
		for (String line : new String[] { "p3 has bet on p2 to win", "p2 has unlocked the achievement Hasta la vista, baby!",
				"Your friend p4 is online", "p2 reached rank 3 on Row", "p2 is asynchronous (lag)" }) {
			assertTrue(line + " in " + chat, chat.contains(line));
		}
	}

	@Test
	public void playback() throws Exception {
		// Recorded with GameFixture.info, so the replay carries the same game info as the
		// fixture's game.
		ReplayReader reader = new ReplayReader(new ByteArrayInputStream(replay(GameFixture.info(Modes.VERSUS))));

		// Passing a reader makes the game a replay that is spectated.
		GameFixture f = new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.VERSUS, null, reader, 1, 2);
		assertTrue(f.game.isReplay() && f.game.isSpectating());
		Context first = f.game.getContextByIndex(0);
		// Ticks until round 320, past the creep sent at 310.
		while (f.game.isRunning() && f.round() < 320) {
			f.game.onTick(false);
		}
		assertEquals(1, first.getCreepsCopy().length);
		// A kill added while watching lets the check below prove that the end of a replay sends no
		// kill counts.
		first.getSelf().addKill(Creeps.RUNNER);
		// 200 ticks is a cap; the game should stop by itself at round 400.
		for (int i = 0; i < 200 && f.game.isRunning(); i++) {
			f.game.onTick(false);
		}
		assertFalse(f.game.isRunning());
		assertEquals(400, f.round());
		// The life lost at round 350 set the lives to 19.
		assertEquals(19, first.getLives());
		// nothing is sent while watching
		assertTrue(f.sent(KillCountNotification.class).isEmpty());
		// Flushes the event queue so the end-of-replay chat line is in place before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(f.screen.getChatBox().getText().contains("Replay has finished."));
	}
}
