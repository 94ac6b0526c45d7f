package com.welvemex.common.constants;

/**
 * How a tower picks its target among the creeps in range. DISABLED is sent when a tower is
 * switched off; the tower itself keeps its last real strategy.
 */
public enum Strategies {
	FIRST("First"), LAST("Last"), WEAKEST("Weakest"), STRONGEST("Strongest"), DISABLED("Disabled");

	private String name;

	Strategies(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
