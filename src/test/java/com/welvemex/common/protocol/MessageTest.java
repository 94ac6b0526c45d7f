/*
 * Builds an instance of each of 54 message classes, some twice with optional fields filled or left
 * empty, and checks for each that compile yields a line starting with the simple class name, which
 * Message.parse turns back into an equal object of the same class that compiles to the same line.
 * Malformed lines are then expected to throw IllegalArgumentException.
 */
package com.welvemex.common.protocol;

import com.welvemex.common.GameConfig;
import com.welvemex.common.GameInfo;
import com.welvemex.common.Point;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Scenarios;
import com.welvemex.common.constants.Strategies;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.protocol.client.*;
import com.welvemex.common.protocol.server.*;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

public class MessageTest {

	@Test
	public void everyMessageParsesBackFromItsLine() {
		// 16 kill counts with the first and last set, so both ends of the array survive the round
		// trip.
		int[] kills = new int[16];
		kills[0] = 3;
		kills[15] = 12;
		// Quotes inside the name exercise escaping in the line format.
		CreateGameRequest cgr = new CreateGameRequest("My \"best\" game", "Random", Modes.COOP, 4, "pw", 10, null, true,
				false, null);
		GameInfo info = new GameInfo(9L, cgr, "Alice");
		Message[] all = { new LoginRequest("Alice", "1.0"), cgr,
				new CreateGameRequest("", "Serpent", Modes.SURVIVOR, null, null, -1, 3000, false, true, Scenarios.HARD),
				new JoinGameRequest(9, "pw"), new SpectateGameRequest(9, null), new GameStateRequest(9),
				new ChatRequest("hi all"), new PrivateChatRequest("Bob", "psst"), new BuildCreepRequest(100, Creeps.TITAN),
				new BuildTowerRequest(101, Towers.GUN2, new Point(3, 15)), new UpgradeTowerRequest(102, 5),
				new SellTowerRequest(103, 5), new ChangeStrategyRequest(104, 5, Strategies.DISABLED, true),
				new InvestmentRequest(105, 250), new KillCountNotification(106, kills),
				new CreepEscapedNotification(107, 77, Creeps.RUNNER, 2, 30, 1), new NudgeRequest(new Point(160, 321)),
				new PauseRequest(true), new ExitGameNotification(108, "integrity"),
				new StateSyncNotification(200, 2, 2, 500, -40), new KillCountAck(201, 0, kills),
				new InvestmentNotification(202, 1, -5), new InvestmentResponse(203, 3, 2, 100, 80),
				new TowerBuiltNotification(204, 0, 11, Towers.SNIPER3, new Point(0, 31), 2, 20),
				new TowerUpgradedNotification(205, 0, 11, 2, 20),
				new TowerStrategyChangedNotification(206, 0, 11, 2, Strategies.WEAKEST, false, 20),
				new TowerSoldNotification(207, 0, 11, 20), new TowerSoldExecuteNotification(208, 0, 11),
				new CreepBuiltNotification(209, 2, 78, Creeps.HYDRA, 3, 50, true, false),
				new TransferCreepNotification(210, 0, 79, Creeps.WASP, 3, 200, 2, 40),
				new LifeLostNotification(211, 0, 3, Creeps.WASP, 19), new GameOverNotification(212, 1, true),
				new TowerActionFailedNotification(213, 0, 2, 0, null, 60),
				new CreepBuildFailedNotification(214, 0, 2, 45), new AsyncNotification(215, 0, 2, "checksum"),
				new SyncUpdate(5), new ChatMessage("Bob", "hello \"you\"", false),
				new PrivateChatMessage("Bob", "secret", false, "Alice"), new LoginResponse(2, "Alice", false, "en", "DE", 1200, 900),
				new LoginResponse(0, "Server full", false, null, null, 0, 0),
				new UpdatePlayerNotification(3, "Bob", "de", "AT", 10, 1000), new ClientLogoutNotification(3, "Bob"),
				new UpdateFriendNotification("Bob", true), new UpdateIgnoreNotification("Eve", false),
				new KeepAliveNotification(), new GameInfoNotification(info),
				new GameStartNotification(info, new GameConfig(250, 40, 4, -1, 2, 0, true), "Serpent", -123456789L,
						new int[] { 2, 0, 3, 0 }),
				new GameStartNotification(info, null, "Twins", 1, new int[] { 2, 3, 4, 5 }),
				new GameStateNotification(9, 4500, new int[] { 20, 0, 7, 1 }), new GameSavedNotification(9, "abc"),
				new ClientQuitNotification(3, "Bob"), new NudgedNotification(3, new Point(10, 20)),
				new PausedNotification(3, true, false, 30000), new BetNotification("Eve", "Bob", 50, false, true),
				new AchievementUnlockedNotification("Bob", 2, 3), new FriendOnlineNotification("Bob"),
				new SurvivorHighscoreNotification(3, 4, 1) };
		// Collects distinct classes; messages built twice count once.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		for (Message m : all) {
			String line = m.compile();
			// The line begins with the simple class name, which parse uses to pick the class.
			assertTrue(line, line.startsWith(m.getClass().getSimpleName()));
			Message back = Message.parse(line);
			assertSame(line, m.getClass(), back.getClass());
			assertEquals(line, back.compile());
			assertEquals(m, back);
			classes.add(m.getClass());
		}
		// 54 distinct classes; a new message type needs an instance above and this count raised.
		assertEquals(54, classes.size());
		// Index 6 is the chat request, a ClientMessage; index 20 is the kill count ack, an
		// IngameMessage.
		assertTrue(all[6] instanceof ClientMessage && all[20] instanceof IngameMessage);

		// Unknown name, empty line, missing argument, non-number, extra argument, unknown creep, a
		// number too large and a stray quote inside a string.
		for (String broken : new String[] { "NoSuchMessage 1 2", "", "SyncUpdate", "SyncUpdate x", "SyncUpdate 1 2",
				"BuildCreepRequest 5 NOSUCH", "SyncUpdate 99999999999", "ChatRequest \"a\"b\"" }) {
			try {
				Message.parse(broken);
				fail(broken);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
