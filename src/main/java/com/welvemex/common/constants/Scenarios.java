package com.welvemex.common.constants;

/**
 * The AI's difficulty in survivor games; sent by name.
 */
public enum Scenarios {
	EASY("Easy"), MEDIUM("Medium"), HARD("Hard"), INSANE("Insane");

	private String name;

	Scenarios(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
