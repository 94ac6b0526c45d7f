package com.welvemex.client.game.towers;

import com.welvemex.common.Point;

import java.util.ArrayDeque;

/**
 * Hands out Points for short-lived effects and takes them back, so shooting makes no garbage.
 */
public class PointFactory {

	private static final ArrayDeque<Point> free = new ArrayDeque<Point>();

	public static synchronized Point createPoint(int x, int y) {
		Point p = free.poll();
		if (p == null) {
			return new Point(x, y);
		}
		p.x = x;
		p.y = y;
		return p;
	}

	public static synchronized void release(Point p) {
		free.push(p);
	}

	public static synchronized void cleanUp() {
		free.clear();
	}
}
