package com.welvemex.common;

/**
 * A cell (or pixel) position. Fields are public, as the game code reads and moves them in place.
 */
public class Point {

	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A plain Point with the same coordinates, also for subclasses.
	 */
	@Override
	public Point clone() {
		return new Point(x, y);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point)) {
			return false;
		}
		Point p = (Point) o;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
