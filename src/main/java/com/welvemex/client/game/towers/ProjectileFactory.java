package com.welvemex.client.game.towers;

import com.welvemex.common.Point;

import java.util.ArrayDeque;

/**
 * Hands out the shots that towers paint for a few rounds, and takes them back.
 */
public class ProjectileFactory {

	public static final int SHOT_ROUNDS = 3;

	/**
	 * A shot from a tower to a creep
	 */
	public static class Projectile {
		Point from;
		Point to;
		int roundsLeft;
	}

	private static final ArrayDeque<Projectile> free = new ArrayDeque<Projectile>();

	public static synchronized Projectile createProjectile(Point from, Point to) {
		Projectile p = free.poll();
		if (p == null) {
			p = new Projectile();
		}
		p.from = PointFactory.createPoint(from.x, from.y);
		p.to = PointFactory.createPoint(to.x, to.y);
		p.roundsLeft = SHOT_ROUNDS;
		return p;
	}

	public static synchronized void release(Projectile p) {
		PointFactory.release(p.from);
		PointFactory.release(p.to);
		free.push(p);
	}

	public static synchronized void cleanUp() {
		free.clear();
	}
}
