package com.welvemex.common.constants;

import java.awt.Rectangle;

/**
 * Where a context is drawn in the game view, clockwise from the top left, so that the index also
 * gives the context's rotation (0, 90, 180, 270 degrees).
 * <p>
 * Layout of the game view (VIEW_WIDTH x VIEW_HEIGHT = 672 x 700 px; the view scales it into the
 * panel beside the sidebar). A 16x16 area is 321 px (20 px cells + 1): the left column starts at
 * x=10, the right one at x=341; the top row at y=25 (room for the name line at y=-12 above it),
 * the bottom row at y=356 (its name line at +339 ends before y=700). A 32x16 map uses the top and
 * the bottom row at full width (641 px), a 16x32 map the left and the right column at full height.
 * Two-context maps only use TOPLEFT (index 0) and BOTTOMRIGHT (forIndex(1, size)), whose 0 and 180
 * degree rotations keep the map's shape. A 32x32 map, and any single context, is centred.
 */
public enum ContextLocations {
	TOPLEFT(0), TOPRIGHT(1), BOTTOMRIGHT(2), BOTTOMLEFT(3);

	public static final int VIEW_WIDTH = 672;
	public static final int VIEW_HEIGHT = 700;

	private int index;

	ContextLocations(int index) {
		this.index = index;
	}

	/**
	 * The plain corner order; null outside 0 to 3.
	 */
	public static ContextLocations forIndex(int index) {
		for (ContextLocations l : values()) {
			if (l.index == index) {
				return l;
			}
		}
		return null;
	}

	/**
	 * On 16x32 and 32x16 maps context 0 is TOPLEFT and context 1 BOTTOMRIGHT; otherwise the plain
	 * corner order.
	 */
	public static ContextLocations forIndex(int index, MapSizes size) {
		if (size == MapSizes.S16x32 || size == MapSizes.S32x16) {
			return index == 0 ? TOPLEFT : (index == 1 ? BOTTOMRIGHT : null);
		}
		return forIndex(index);
	}

	public int getIndex() {
		return index;
	}

	public boolean isTop() {
		return this == TOPLEFT || this == TOPRIGHT;
	}

	private boolean isLeft() {
		return this == TOPLEFT || this == BOTTOMLEFT;
	}

	/**
	 * The area of this location for a map of the given size, in view pixels.
	 */
	public Rectangle getBounds(MapSizes size) {
		int w = size.getWidth() * 20 + 1;
		int h = size.getHeight() * 20 + 1;
		switch (size) {
		case S16x16:
			return new Rectangle(isLeft() ? 10 : 341, isTop() ? 25 : 356, w, h);
		case S32x16:
			return new Rectangle(10, isTop() ? 25 : 356, w, h);
		case S16x32:
			return new Rectangle(isLeft() ? 10 : 341, 25, w, h);
		default:
			return getCenterBounds(size);
		}
	}

	/**
	 * The area of a single context drawn in the middle of the view, at least 25 px from the top
	 * for its name line.
	 */
	public Rectangle getCenterBounds(MapSizes size) {
		int w = size.getWidth() * 20 + 1;
		int h = size.getHeight() * 20 + 1;
		return new Rectangle((VIEW_WIDTH - w) / 2, Math.max(25, (VIEW_HEIGHT - h) / 2), w, h);
	}
}
