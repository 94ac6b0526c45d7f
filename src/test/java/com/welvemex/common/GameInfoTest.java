/*
 * Checks the rules GameInfo applies when created, that lines from compile and toString parse back
 * through GameInfo.REGEXP, and the order games sort in.
 */
package com.welvemex.common;

import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Scenarios;
import com.welvemex.common.protocol.client.CreateGameRequest;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class GameInfoTest {

	/**
	 * The whole line must match, with the line itself as the failure message.
	 */
	private static GameInfo parse(String line) {
		Matcher m = Pattern.compile(GameInfo.REGEXP).matcher(line);
		assertTrue(line, m.matches());
		return new GameInfo(m);
	}

	/**
	 * A four-seat game on Serpent with skill 0 to 3000, created by "P" plus the id, in the given
	 * state.
	 */
	private static GameInfo create(long id, String name, Modes mode, String state) {
		GameInfo g = new GameInfo(id, new CreateGameRequest(name, "Serpent", mode, 4, null, 0, 3000, true, true, null), "P" + id);
		g.setState(state);
		return g;
	}

	@Test
	public void createdGamesFollowTheRulesAndLinesParseBack() {
		GameInfo survivor = new GameInfo(7L, new CreateGameRequest("  A very long game name indeed ", "Serpent",
				Modes.SURVIVOR, 0, "secret", null, 5000, true, false, Scenarios.HARD), "Alice");
		// The name is trimmed, then cut to 20 characters: "A very long game nam" is exactly 20.
		assertEquals("A very long game nam", survivor.getName());
		// The requested 0 seats become the survivor mode's minimum.
		assertEquals(Modes.SURVIVOR.getMinPlayers(), survivor.getMaxPlayers().intValue());
		assertEquals(0, survivor.getMinSkill().intValue());
		// The requested maximum skill of 5000 is capped at 3000, and the missing minimum becomes
		// 0.
		assertEquals(3000, survivor.getMaxSkill().intValue());
		assertTrue(survivor.isPausable());
		assertEquals(Scenarios.HARD, survivor.getScenario());
		assertEquals("Alice", survivor.getPlayerName(0));
		assertEquals("waiting", survivor.getState());

		GameInfo sandbox = new GameInfo(8L, new CreateGameRequest(" ", "Twins", Modes.SANDBOX, 1, null, 100, 200, true,
				true, Scenarios.EASY), "Bob");
		// A blank name becomes "Unnamed game", and a sandbox game is not pausable and drops the
		// requested scenario.
		assertEquals("Unnamed game", sandbox.getName());
		assertFalse(sandbox.isPausable());
		assertNull(sandbox.getScenario());

		// With password, free seats, a scenario and a key
		survivor.setKey("k3y");
		// compile(true) includes the password, and a parsed line compiles to the same text.
		GameInfo back = parse(survivor.compile(true));
		assertEquals(survivor.compile(true), back.compile(true));
		assertEquals("secret", back.getPassword());
		// A free seat parses back as null.
		assertNull(back.getPlayerName(1));
		assertEquals("k3y", back.getKey());
		assertEquals(Scenarios.HARD, back.getScenario());
		// The password hidden, surrounded by whitespace
		back = parse("  " + survivor.compile(false) + " ");
		// compile(false) hides the password: the parsed info still has one, and it reads "yes".
		assertTrue(back.hasPassword());
		assertEquals("yes", back.getPassword());
		// No password, no scenario, no key
		back = parse(sandbox.toString());
		assertEquals(sandbox.toString(), back.toString());
		assertFalse(back.hasPassword());
		assertNull(back.getScenario());
		assertEquals(100, back.getMinSkill().intValue());
		assertEquals(200, back.getMaxSkill().intValue());
		assertEquals(Modes.SANDBOX, back.getMode());

		// State first, then mode, then name ignoring case
		GameInfo beta = create(1, "beta", Modes.VERSUS, "waiting");
		GameInfo alpha = create(2, "Alpha", Modes.VERSUS, "waiting");
		GameInfo sand = create(3, "aaa", Modes.SANDBOX, "waiting");
		GameInfo running = create(4, "aaa", Modes.VERSUS, "running");
		GameInfo ended = create(5, "aaa", Modes.VERSUS, "terminated");
		List<GameInfo> list = new ArrayList<GameInfo>(Arrays.asList(ended, running, sand, beta, alpha));
		Collections.sort(list);
		// Waiting comes before running before terminated; among waiting games versus comes before
		// sandbox; names compare ignoring case, so Alpha precedes beta.
		assertEquals(Arrays.asList(alpha, beta, sand, running, ended), list);
	}
}
