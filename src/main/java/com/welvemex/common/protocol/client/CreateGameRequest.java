/*
 * Holds the settings for a new game, written by compile as ten fields in a fixed order and rebuilt
 * by the Matcher constructor from the same ten groups of REGEXP. Strings travel through
 * escapeString, so a double quote in a name or password arrives as an apostrophe, and a null
 * string arrives as an empty string rather than null. The three optional numbers use NINT, so
 * among the strings and numbers only they keep null across the wire.
 */
package com.welvemex.common.protocol.client;

import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Scenarios;

import java.util.regex.Matcher;

/**
 * Opens a new game; the server turns it into a GameInfo (see new GameInfo(id, request, creator)).
 * Null numbers and a null scenario are sent as "".
 */
public class CreateGameRequest extends ClientMessage {

	public static final String REGEXP = pattern(STR, STR, ENUM, NINT, STR, NINT, NINT, BOOL, BOOL, ENUM);

	private String name;
	private String mapname;
	private Modes mode;
	private Integer maxPlayers;
	private String password;
	private Integer minSkill;
	private Integer maxSkill;
	private boolean pausable;
	private boolean spectateable;
	private Scenarios scenario;

	public CreateGameRequest(String name, String mapname, Modes mode, Integer maxPlayers, String password,
			Integer minSkill, Integer maxSkill, boolean pausable, boolean spectateable, Scenarios scenario) {
		this.name = name;
		this.mapname = mapname;
		this.mode = mode;
		this.maxPlayers = maxPlayers;
		this.password = password;
		this.minSkill = minSkill;
		this.maxSkill = maxSkill;
		this.pausable = pausable;
		this.spectateable = spectateable;
		this.scenario = scenario;
	}

	public CreateGameRequest(Matcher m) {
		// Group numbers must follow the order of REGEXP and compile; a skill or player count
		// outside int range makes Integer.valueOf throw, which Message.parse reports as a broken
		// message.
		this(m.group(1), m.group(2), enumOf(Modes.class, m, 3), integerOf(m, 4), m.group(5), integerOf(m, 6),
				integerOf(m, 7), boolOf(m, 8), boolOf(m, 9), enumOf(Scenarios.class, m, 10));
	}

	public String getName() {
		return name;
	}

	public String getMapname() {
		return mapname;
	}

	public Modes getMode() {
		return mode;
	}

	public Integer getMaxPlayers() {
		return maxPlayers;
	}

	public String getPassword() {
		return password;
	}

	public Integer getMinSkill() {
		return minSkill;
	}

	public Integer getMaxSkill() {
		return maxSkill;
	}

	public boolean isPausable() {
		return pausable;
	}

	public boolean isSpectateable() {
		return spectateable;
	}

	public Scenarios getScenario() {
		return scenario;
	}

	@Override
	public String compile() {
		return line(name, mapname, mode, maxPlayers, password, minSkill, maxSkill, pausable, spectateable, scenario);
	}
}
