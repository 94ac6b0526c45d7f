package com.welvemex.client.game.grid;

import com.welvemex.common.Point;

/**
 * A cell that a tower can stand on.
 */
public class BuildableCell extends Cell {

	public BuildableCell(Grid grid, Point position, Point displayPosition) {
		super(grid, position, displayPosition);
	}

	/**
	 * True while no tower stands on it
	 */
	@Override
	public boolean isBuildable() {
		return getTower() == null;
	}
}
