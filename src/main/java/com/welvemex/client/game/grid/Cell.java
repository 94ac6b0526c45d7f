package com.welvemex.client.game.grid;

import com.welvemex.client.game.creeps.Creep;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.common.Point;
import com.welvemex.common.constants.GraphicsQualities;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * One 20 px cell of a context's grid: its map position, its place in the context's (rotated) display
 * and the tower on it.
 */
public class Cell {

	private final Grid grid;
	private final Point position;
	private final AffineTransform translation;
	private Tower tower = null;

	public Cell(Grid grid, Point position, Point displayPosition) {
		this.grid = grid;
		this.position = position;
		this.translation = AffineTransform.getTranslateInstance(displayPosition.x * 20, displayPosition.y * 20);
	}

	/**
	 * The position on the canonical map, as the server knows it
	 */
	public Point getPosition() {
		return position;
	}

	/**
	 * The translation to the cell's top left corner in the context's display
	 */
	public AffineTransform getTranslation() {
		return translation;
	}

	public Tower getTower() {
		return tower;
	}

	public void setTower(Tower tower) {
		this.tower = tower;
	}

	public boolean isBuildable() {
		return false;
	}

	public void paintTower(Graphics2D g, GraphicsQualities quality) {
		Tower t = this.tower;
		if (t != null) {
			t.paintIcon(g);
		}
	}

	/**
	 * Paints the creeps that are inside this cell
	 */
	public void paintCreeps(Graphics2D g, GraphicsQualities quality) {
		int x = (int) translation.getTranslateX();
		int y = (int) translation.getTranslateY();
		for (Creep c : grid.getContext().getCreepsCopy()) {
			Point p = c.getPosition();
			if (p.x >= x && p.x < x + 20 && p.y >= y && p.y < y + 20) {
				c.paint(g, quality);
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + position.x + "," + position.y + ")";
	}
}
