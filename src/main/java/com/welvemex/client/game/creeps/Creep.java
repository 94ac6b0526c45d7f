package com.welvemex.client.game.creeps;

import com.welvemex.client.game.Context;
import com.welvemex.client.game.Player;
import com.welvemex.client.game.PlayerContext;
import com.welvemex.client.game.path.PathSegment;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.client.themes.ThemeManager;
import com.welvemex.common.Point;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Modes;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A creep in a context: it waits its action delay, then walks its path at its type's speed until it
 * dies or reaches the end.
 */
public class Creep {
	private final Context context;
	private final Creeps type;
	private long id = 0;
	private int senderId = 0;
	private int health;
	private int transferCount = 0;
	private int delay;

	private PathSegment segment;
	private double x;
	private double y;
	// Pixels walked, so towers can tell which creep is the first
	private double distance = 0;
	private boolean removed = false;

	Creep(Context context, Creeps type, PathSegment start, int actionDelay) {
		this.context = context;
		this.type = type;
		this.health = type.getHealth();
		this.delay = actionDelay;
		this.segment = start;
		this.x = start.getDisplayCenter().x;
		this.y = start.getDisplayCenter().y;
	}

	/**
	 * One round: wait, or walk on; at the end of the path the creep escapes.
	 */
	public void update(long roundId) {
		if (removed) {
			return;
		}
		if (delay > 0) {
			delay--;
			return;
		}
		double step = type.getSpeed();
		while (step > 0) {
			if (segment.getSuccessors().isEmpty()) {
				onEscaped();
				return;
			}
			PathSegment next = segment.getSuccessors().get(0);
			double dx = next.getDisplayCenter().x - x;
			double dy = next.getDisplayCenter().y - y;
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d <= step) {
				x = next.getDisplayCenter().x;
				y = next.getDisplayCenter().y;
				segment = next;
				step -= d;
				distance += d;
			} else {
				x += dx * step / d;
				y += dy * step / d;
				distance += step;
				step = 0;
			}
		}
	}

	private void onEscaped() {
		if (context instanceof PlayerContext) {
			((PlayerContext) context).onCreepEscaped(this);
		}
		removed = true;
		context.removeCreep(this);
	}

	/**
	 * Takes damage from a tower; at no health left the creep dies.
	 */
	public void hurt(int damage, Tower tower) {
		if (removed) {
			return;
		}
		health -= damage;
		if (health <= 0) {
			kill(tower);
		}
	}

	/**
	 * Removes the creep. Killed by a tower, it counts as a kill for the tower's owner.
	 */
	public void kill(Tower tower) {
		if (removed) {
			return;
		}
		removed = true;
		health = 0;
		if (tower != null) {
			Player owner = context.getGame().getPlayer(tower.getOwnerId());
			if (owner != null) {
				owner.addKill(type);
				// Sandbox has no server to pay the kill
				if (context.getGame().getMode() == Modes.SANDBOX && owner == context.getSelf()) {
					owner.incrementCredits(context.getGame().getConfig().getCreditsPerKill(type), true, "Killed " + this);
					context.fireCreditsChangedEvent();
				}
			}
		}
		context.removeCreep(this);
	}

	/**
	 * True while it walks where towers can hit it
	 */
	public boolean isTargetable() {
		return !removed && delay <= 0 && health > 0 && !segment.isUnderground();
	}

	public void paint(Graphics2D g, GraphicsQualities quality) {
		if (removed || delay > 0 || segment.isUnderground()) {
			return;
		}
		int px = (int) x;
		int py = (int) y;
		g.setColor(CreepFactory.getColor(type));
		g.fillOval(px - 5, py - 5, 10, 10);
		g.setColor(Color.BLACK);
		g.drawOval(px - 5, py - 5, 10, 10);
		// Health bar
		int max = Math.max(type.getHealth(), health);
		g.setColor(Color.RED);
		g.fillRect(px - 6, py - 9, 12, 2);
		g.setColor(Color.GREEN);
		g.fillRect(px - 6, py - 9, 12 * health / max, 2);
	}

	public void playIncomingSound() {
		ThemeManager.getInstance().getCreepSoundTheme().getCreepSpec(type).playIncomingSound();
	}

	public Point getPosition() {
		return new Point((int) x, (int) y);
	}

	public double getDistance() {
		return distance;
	}

	public Creeps getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public int getHealth() {
		return health;
	}

	public void setHealth(int health) {
		this.health = health;
	}

	public int getTransferCount() {
		return transferCount;
	}

	public void setTransferCount(int transferCount) {
		this.transferCount = transferCount;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Creep) && ((Creep) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return "Creep#" + id + "(" + type + ")";
	}
}
