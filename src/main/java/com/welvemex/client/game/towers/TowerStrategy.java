package com.welvemex.client.game.towers;

import com.welvemex.client.game.creeps.Creep;
import com.welvemex.common.constants.Strategies;

import java.util.List;

/**
 * How a tower picks its target among the creeps in its range, and whether it stays locked on a target
 * while it can.
 */
public class TowerStrategy {

	private Strategies type;
	private boolean locked;

	public TowerStrategy(Strategies type, boolean locked) {
		this.type = type;
		this.locked = locked;
	}

	public Strategies getType() {
		return type;
	}

	void setType(Strategies type) {
		this.type = type;
	}

	public boolean isLocked() {
		return locked;
	}

	void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * The best creep of the candidates (in range), the first of equals; null if there is none.
	 */
	public Creep select(List<Creep> candidates) {
		Creep best = null;
		for (Creep c : candidates) {
			if (best == null || isBetter(c, best)) {
				best = c;
			}
		}
		return best;
	}

	private boolean isBetter(Creep c, Creep best) {
		switch (type) {
		case LAST:
			return c.getDistance() < best.getDistance();
		case WEAKEST:
			return c.getHealth() < best.getHealth();
		case STRONGEST:
			return c.getHealth() > best.getHealth();
		default:
			// The one farthest along its path
			return c.getDistance() > best.getDistance();
		}
	}
}
