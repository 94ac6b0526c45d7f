package com.welvemex.common.constants;

import com.welvemex.common.GameConfig;

/**
 * Game modes. The value is what game lines carry and what listings sort by. In survivor the
 * server alone sends the creeps; in coop two players share a context and escaped creeps move on.
 */
public enum Modes {
	VERSUS(1, "All vs. All", 2, 1, true, 200, 50, false),
	COOP(2, "Coop", 2, 2, true, 200, 50, true),
	SURVIVOR(3, "Survivor", 1, 4, false, 300, 50, false),
	RANDOM(4, "Send to random", 2, 1, true, 200, 50, false),
	SANDBOX(5, "Sandbox", 1, 1, true, 100000, 50, false);

	private int value;
	private String name;
	private int minPlayers;
	private int maxTeamSize;
	private boolean playerSendCreeps;
	private int startCredits;
	private int startIncome;
	private boolean transferCreeps;

	Modes(int value, String name, int minPlayers, int maxTeamSize, boolean playerSendCreeps, int startCredits,
			int startIncome, boolean transferCreeps) {
		this.value = value;
		this.name = name;
		this.minPlayers = minPlayers;
		this.maxTeamSize = maxTeamSize;
		this.playerSendCreeps = playerSendCreeps;
		this.startCredits = startCredits;
		this.startIncome = startIncome;
		this.transferCreeps = transferCreeps;
	}

	/**
	 * Null for null or an unknown value.
	 */
	public static Modes forValue(Integer value) {
		for (Modes m : values()) {
			if (value != null && m.value == value) {
				return m;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public boolean isSurvivor() {
		return this == SURVIVOR;
	}

	public int getMinPlayers() {
		return minPlayers;
	}

	public int getMaxTeamSize() {
		return maxTeamSize;
	}

	public boolean canPlayerSendCreeps() {
		return playerSendCreeps;
	}

	public int getStartCredits() {
		return startCredits;
	}

	/**
	 * Kills pay the bounty (4), a send costs the price (-1) and raises income by the creep's
	 * income (2); investments earn 5 percent interest but in sandbox, whose credits are unlimited.
	 */
	public GameConfig getDefaultGameConfig() {
		return new GameConfig(startCredits, startIncome, 4, -1, 2, (this == SANDBOX) ? 0 : 5, transferCreeps);
	}
}
