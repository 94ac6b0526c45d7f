/*
 * Describes one game lobby entry (identity, map, mode, player slots, skill range, password, state
 * and options) and moves it between a creation request, a wire line and sorted lists. A new entry
 * is built from a CreateGameRequest with its inputs normalised. compile turns it into a line of
 * space-separated fields, and the Matcher constructor parses such a line back through REGEXP,
 * whose groups follow compile's order. The may* and has* methods derive join and spectate rules
 * from the state string, where only "waiting" counts as not started, and compareTo orders entries
 * by state, then mode, then name.
 */
package com.welvemex.common;

import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Scenarios;
import com.welvemex.common.protocol.Message;
import com.welvemex.common.protocol.client.CreateGameRequest;

import java.util.regex.Matcher;

public class GameInfo implements Comparable<Object> {

	/**
	 * Group 1 and the last group catch surrounding whitespace, so the fields are groups 2 to 21:
	 * id, name, map, max and current players, max then min skill, mode value, password, four
	 * player names, state, shuffle flag, spectator count, pausable, spectateable, scenario and
	 * key. Name, map and state must be non-empty inside their quotes, while the other quoted
	 * fields may be empty.
	 */
	public final static String REGEXP = "(\\s)*(\\d+) \"([^\"]+)\" \"([^\"]+)\" (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) "
			+ "\"([^\"]*)\" \"([^\"]*)\" \"([^\"]*)\" \"([^\"]*)\" \"([^\"]*)\" \"([^\"]+)\" (0|1) (\\-?\\d+) (0|1) (0|1) "
			+ "\"([^\"]*)\" \"([^\"]*)\"(\\s)*";

	/**
	 * Integer division truncates toward zero, so round_id 1 to 599 gives round 1, 600 gives 2 and
	 * 900 gives 3. A round_id of 0 gives 0, and any lower value that would make the result
	 * negative is clamped to 0.
	 */
	public static int calculateIncomeRound(long round_id) {
		int round = 1 + (int) ((round_id - 300L) / 300L);
		if (round < 0) {
			round = 0;
		}
		return round;
	}

	private Long id = null;
	private String key = null;
	private String name = null;
	private String mapname = null;
	private Integer maxPlayers = 4;
	private Integer numPlayers = 0;
	private String password = "";
	/**
	 * There are always four slots, whatever maxPlayers is. An empty string marks a free slot, and
	 * an index outside 0 to 3 throws ArrayIndexOutOfBoundsException in the slot accessors.
	 */
	private String players[] = { "", "", "", "" };
	private Integer numSpectators = 0;
	private Integer minSkill = 0;
	private Integer maxSkill = 3000;
	private Boolean shufflePlayers = true;
	private String state = null;
	private Modes mode = null;
	private Boolean pausable = true;
	private Boolean spectateable = true;
	private Scenarios scenario = null;

	public GameInfo() {
	}

	/**
	 * Builds the entry for a newly requested game, with the creator in slot 0 and state "waiting".
	 * The requested values are normalised below instead of being copied as given.
	 */
	public GameInfo(Long id, CreateGameRequest cgm, String creatorName) {
		this.id = id;

		setName(cgm.getName());
		mapname = cgm.getMapname();
		mode = cgm.getMode();
		maxPlayers = cgm.getMaxPlayers();
		// The requested player count is raised to the mode's minimum; for example, a request for 1
		// in a mode needing 2 stores 2.
		if (maxPlayers < mode.getMinPlayers()) {
			maxPlayers = mode.getMinPlayers();
		}
		spectateable = cgm.isSpectateable();
		numPlayers = 1;
		players[0] = creatorName;
		numSpectators = 0;
		password = cgm.getPassword();
		minSkill = cgm.getMinSkill();
		// A missing minimum, or one above 3000, becomes 0. A negative minimum is kept as it is.
		if (minSkill == null || minSkill > 3000) {
			minSkill = 0;
		}
		maxSkill = cgm.getMaxSkill();
		// A missing maximum, or one above 3000, becomes 3000.
		if (maxSkill == null || maxSkill > 3000) {
			maxSkill = 3000;
		}
		shufflePlayers = false;
		state = "waiting";

		// Sandbox games are never pausable, whatever the request says.
		pausable = (cgm.getMode() != Modes.SANDBOX ? cgm.isPausable() : false);

		// Only survivor modes carry a scenario; for any other mode a requested scenario is
		// dropped.
		if (mode.isSurvivor()) {
			scenario = cgm.getScenario();
		} else {
			scenario = null;
		}

	}

	/**
	 * Reads groups 2 to 21 of a successful REGEXP match, with maxSkill coming before minSkill in
	 * the wire order. An empty scenario group becomes null. A non-empty one must be a Scenarios
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	public GameInfo(Matcher m) {
		id = Long.valueOf(m.group(2));
		name = m.group(3);
		mapname = m.group(4);
		maxPlayers = Integer.valueOf(m.group(5));
		numPlayers = Integer.valueOf(m.group(6));
		maxSkill = Integer.valueOf(m.group(7));
		minSkill = Integer.valueOf(m.group(8));
		mode = Modes.forValue(Integer.valueOf(m.group(9)));
		password = m.group(10);
		for (int i = 0; i < 4; i++) {
			setPlayerName(i, m.group(11 + i));
		}
		state = m.group(15);
		shufflePlayers = m.group(16).equals("1");
		numSpectators = Integer.parseInt(m.group(17));
		pausable = m.group(18).equals("1");
		spectateable = m.group(19).equals("1");
		scenario = (m.group(20) != null && !m.group(20).isEmpty() ? Scenarios.valueOf(m.group(20)) : null);
		key = m.group(21);
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Modes getMode() {
		return mode;
	}

	public String getModeString() {
		return mode.toString();
	}

	public void setMode(Modes mode) {
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	/**
	 * name must be non-null because trim is called on it. A whitespace-only name becomes "Unnamed
	 * game" and a longer name is cut to its first 20 characters, so the stored name is always 1 to
	 * 20 characters.
	 */
	public void setName(String name) {
		this.name = name.trim();
		if (this.name.length() == 0) {
			this.name = "Unnamed game";
		}
		if (this.name.length() > 20) {
			this.name = this.name.substring(0, 20);
		}
	}

	public String getMapname() {
		return mapname;
	}

	public void setMapname(String mapname) {
		this.mapname = mapname;
	}

	/**
	 * A free slot, stored as an empty string, is reported as null.
	 */
	public String getPlayerName(int n) {
		String nm = players[n];
		if (nm != null && !"".equals(nm)) {
			return nm;
		}
		return null;
	}

	/**
	 * The comparison ignores case, so "ABC" matches a slot holding "abc".
	 */
	public boolean containsPlayerName(String name) {
		for (String n : players) {
			if (n != null && n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public final void setPlayerName(int n, String name) {
		// null is stored as an empty string, which getPlayerName then reports as a free slot.
		players[n] = (name == null ? "" : name);
	}

	public Integer getMaxPlayers() {
		return maxPlayers;
	}

	public int getNumPlayers() {
		return numPlayers;
	}

	public void setNumPlayers(int numPlayers) {
		this.numPlayers = numPlayers;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * The mode value is the secondary sort key in compareTo.
	 */
	public int getModePriority() {
		return mode.getValue();
	}

	/**
	 * Sort key for compareTo: waiting 0, running 1, ended 2, and any other state, such as
	 * "terminated", 3, so waiting games sort first. state must be non-null.
	 */
	public int getStatePriority() {
		if (state.equals("waiting")) {
			return 0;
		}
		if (state.equals("running")) {
			return 1;
		}
		if (state.equals("ended")) {
			return 2;
		}
		return 3;
	}

	public boolean hasPassword() {
		// null, the empty string and the literal "no" all mean no password.
		return password != null && !"".equals(password) && !"no".equals(password);
	}

	public String getPassword() {
		// Returns null for both "" and "no", and a null password also comes back as null.
		return ("".equals(password) || "no".equals(password) ? null : password);
	}

	public Integer getMaxSkill() {
		return maxSkill;
	}

	public Integer getMinSkill() {
		return minSkill;
	}

	public Integer getNumSpectators() {
		return numSpectators;
	}

	public void setNumSpectators(Integer numSpectators) {
		this.numSpectators = numSpectators;
	}

	public boolean maySpectate() {
		// Spectating is allowed only before the game starts, only when it is enabled, and only
		// while fewer than 50 spectators are attached.
		if (!hasStarted() && spectateable && numSpectators < 50) {
			return true;
		}
		return false;
	}

	public boolean mayAttach(boolean pro) {
		if (hasStarted() && pro) {
		}
		return false;
	}

	public boolean mayJoin() {
		// Joining needs the game to be waiting and at least one free slot; for example, 3 of 4
		// players allows one more.
		if (!hasStarted() && numPlayers < maxPlayers) {
			return true;
		}
		return false;
	}

	public boolean mayJoin(int skill) {
		// Both skill bounds are inclusive, so with the default range of 0 to 3000 a skill of
		// exactly 3000 may join.
		return mayJoin() && skill >= minSkill && skill <= maxSkill;
	}

	public boolean hasStarted() {
		// Every state except "waiting" counts as started, including "ended" and "terminated".
		return !state.equals("waiting");
	}

	public boolean hasEnded() {
		// Both "ended" and "terminated" count as ended, yet getStatePriority sorts "ended" as 2
		// and "terminated" as 3.
		return state.equals("ended") || state.equals("terminated");
	}

	public boolean isPausable() {
		return pausable;
	}

	public void setPausable(boolean pausable) {
		this.pausable = pausable;
	}

	public boolean isShufflePlayers() {
		return shufflePlayers;
	}

	public void setShufflePlayers(boolean shufflePlayers) {
		this.shufflePlayers = shufflePlayers;
	}

	public boolean isSpectateable() {
		return spectateable;
	}

	public void setSpectateable(boolean spectateable) {
		this.spectateable = spectateable;
	}

	public Scenarios getScenario() {
		return scenario;
	}

	/**
	 * Builds the wire line in the exact group order that REGEXP reads back. With includePassword
	 * false, a set password is written as "yes", so the real text is only written when
	 * includePassword is true. An unset password is written as stored.
	 */
	public String compile(boolean includePassword) {
		String pwd = password;
		if (!includePassword && hasPassword()) {
			pwd = "yes";
		}
		return (id.toString() + " " + Message.escapeString(name) + " " + Message.escapeString(mapname) + " " + maxPlayers + " "
				+ numPlayers + " " + getMaxSkill() + " " + getMinSkill() + " " + getMode().getValue() + " "
				+ Message.escapeString(pwd) + " " + Message.escapeString(getPlayerName(0)) + " " + Message.escapeString(getPlayerName(1)) + " "
				+ Message.escapeString(getPlayerName(2)) + " " + Message.escapeString(getPlayerName(3)) + " " + Message.escapeString(state)
				+ " " + (isShufflePlayers() ? "1" : "0") + " " + numSpectators + " " + (pausable ? "1" : "0") + " "
				+ (spectateable ? "1" : "0") + " " + Message.escapeString(scenario != null ? scenario.name() : null) + " " + Message.escapeString(key));
	}

	@Override
	public String toString() {
		// Uses the form that hides the password.
		return compile(false);
	}

	@Override
	public int compareTo(Object o) {
		// Any argument that is not a GameInfo throws ClassCastException here.
		GameInfo gd = (GameInfo) o;
		int p1 = this.getStatePriority();
		int p2 = gd.getStatePriority();

		if (p1 != p2) {
			return p1 - p2;
		} else {
			p1 = this.getModePriority();
			p2 = gd.getModePriority();
			if (p1 != p2) {
				return p1 - p2;
			} else {
				// Final tie-break on the lower-cased name; for example, "alpha" sorts before
				// "Beta".
				return this.name.toLowerCase().compareTo(gd.name.toLowerCase());
			}
		}
	}

}
