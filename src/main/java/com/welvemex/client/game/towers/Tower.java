package com.welvemex.client.game.towers;

import com.weldelor.util.logger.Logger;
import com.welvemex.client.game.Context;
import com.welvemex.client.game.Player;
import com.welvemex.client.game.creeps.Creep;
import com.welvemex.client.game.grid.BuildableCell;
import com.welvemex.client.game.grid.Cell;
import com.welvemex.client.game.towers.ProjectileFactory.Projectile;
import com.welvemex.common.Point;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Strategies;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.protocol.client.BuildTowerRequest;
import com.welvemex.common.protocol.client.ChangeStrategyRequest;
import com.welvemex.common.protocol.client.SellTowerRequest;
import com.welvemex.common.protocol.client.UpgradeTowerRequest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tower on a cell of a context. The player's actions (build, upgrade, sell, strategy) are sent to the
 * server and wait for its answer; the notification starts the action, which takes effect after its
 * action delay (in rounds). An active tower shoots the creep in its range that its strategy picks.
 */
public class Tower {
	private static Logger logger = Logger.getLogger(Tower.class.getName());

	private enum Action { BUILD, UPGRADE, SELL, STRATEGY }

	private final Context context;
	private Towers type;
	private int id = 0;
	private Integer ownerId;
	private BuildableCell cell = null;
	private boolean placed = false;
	private final TowerStrategy strategy;
	private final Color color;

	private boolean active = false;
	private boolean disabled = false;
	private boolean selling = false;
	private boolean selected = false;

	// Sent to the server, not answered yet
	private Action requested = null;
	// Answered; takes effect when the timer runs out
	private Runnable pendingAction = null;
	private int actionTimer = 0;

	private int cooldown = 0;
	private Creep target = null;
	private final List<Projectile> shots = new ArrayList<Projectile>();

	Tower(Towers type, Context context, int ownerId) {
		this.type = type;
		this.context = context;
		this.ownerId = ownerId;
		this.strategy = new TowerStrategy(Strategies.FIRST, false);
		this.color = new Color(type.getColor());
	}

	/**
	 * Puts an inactive tower of the type on the cell for this client's player, charges it and asks the
	 * server to build it. In sandbox mode it is built here at once.
	 */
	public static boolean build(Towers type, Context context, Cell cell) {
		Player self = context.getSelf();
		if (!(cell instanceof BuildableCell) || cell.getTower() != null || type.getPrevious() != null) {
			return false;
		}
		if (!self.decrementCredits(type.getPrice(), false, "Build " + type)) {
			return false;
		}
		context.fireCreditsChangedEvent();

		Tower tower = TowerFactory.createTower(type, context, self.getId());
		tower.requested = Action.BUILD;
		tower.place((BuildableCell) cell);
		if (tower.isSandbox()) {
			tower.setId(TowerFactory.nextSandboxId());
			tower.doBuild((BuildableCell) cell, 0);
		} else {
			new BuildTowerRequest(context.getGame().getRoundId(), type, cell.getPosition().clone()).send();
		}
		return true;
	}

	private void place(BuildableCell cell) {
		this.cell = cell;
		cell.setTower(this);
		if (!placed) {
			placed = true;
			context.addTower(this);
		}
	}

	private boolean isSandbox() {
		return context.getGame().getMode() == Modes.SANDBOX;
	}

	/**
	 * A tower action of this client's player waits for the server or its delay
	 */
	private boolean isBusy() {
		return requested != null || pendingAction != null;
	}

	/**
	 * Charges (or refunds, when negative) the player, if it is this client's: the credits of the others
	 * are not kept here.
	 */
	private void charge(int playerId, long amount, String reason) {
		Player self = context.getSelf();
		if (self == null || self.getId() != playerId) {
			return;
		}
		if (amount >= 0) {
			self.decrementCredits(amount, true, reason);
		} else {
			self.incrementCredits(-amount, true, reason);
		}
		context.fireCreditsChangedEvent();
	}

	private void schedule(int actionDelay, Runnable action) {
		if (actionDelay <= 0) {
			action.run();
		} else {
			pendingAction = action;
			actionTimer = actionDelay;
		}
	}

	/**
	 * An action still waiting for its delay takes effect now
	 */
	private void finishAction() {
		Runnable action = pendingAction;
		pendingAction = null;
		actionTimer = 0;
		if (action != null) {
			action.run();
		}
	}

	/**
	 * The server built it: the owner pays, and it is active after the delay.
	 */
	public void doBuild(BuildableCell cell, int actionDelay) {
		finishAction();
		requested = null;
		place(cell);
		charge(ownerId, type.getPrice(), "Built " + this);
		context.createAni(Context.buyAni, this);
		schedule(actionDelay, () -> active = true);
	}

	public boolean upgrade() {
		Towers next = type.getNext();
		Player self = context.getSelf();
		if (next == null || self == null || !active || selling || isBusy()) {
			return false;
		}
		if (!self.decrementCredits(next.getPrice(), false, "Upgrade " + this)) {
			return false;
		}
		context.fireCreditsChangedEvent();
		requested = Action.UPGRADE;
		if (isSandbox()) {
			doUpgrade(0, self.getId());
		} else {
			new UpgradeTowerRequest(context.getGame().getRoundId(), id).send();
		}
		return true;
	}

	/**
	 * The server upgraded it: the player pays the next level, which takes over after the delay.
	 */
	public void doUpgrade(int actionDelay, int playerId) {
		finishAction();
		requested = null;
		final Towers next = type.getNext();
		if (next == null) {
			logger.warn("Unable to upgrade " + this + ": No next level");
			return;
		}
		charge(playerId, next.getPrice(), "Upgraded " + this);
		schedule(actionDelay, () -> type = next);
	}

	public boolean sell() {
		if (!active || selling || isBusy()) {
			return false;
		}
		requested = Action.SELL;
		if (isSandbox()) {
			doSell(0);
			executeSell();
		} else {
			new SellTowerRequest(context.getGame().getRoundId(), id).send();
		}
		return true;
	}

	/**
	 * The server sells it: it stops shooting until the sale is executed.
	 */
	public void doSell(int actionDelay) {
		finishAction();
		requested = null;
		selling = true;
		target = null;
	}

	/**
	 * Refunds the sell price to the owner and removes the tower.
	 */
	public void executeSell() {
		charge(ownerId, -type.getSellPrice(), "Sold " + this);
		context.createAni(Context.sellAni, this);
		active = false;
		context.removeTower(this);
	}

	/**
	 * Asks for another strategy, lock or disabled state. Disabling sends the DISABLED value; the tower
	 * keeps its last real strategy, so enabling sends that one again.
	 */
	public boolean changeStrategy(Strategies strategy, boolean locked, boolean disabled) {
		if (!active || selling || isBusy()) {
			return false;
		}
		Strategies value = disabled ? Strategies.DISABLED : (strategy == Strategies.DISABLED ? this.strategy.getType() : strategy);
		Strategies current = this.disabled ? Strategies.DISABLED : this.strategy.getType();
		if (value == current && locked == this.strategy.isLocked()) {
			return false;
		}
		requested = Action.STRATEGY;
		if (isSandbox()) {
			doChangeStrategy(value, locked, 0);
		} else {
			new ChangeStrategyRequest(context.getGame().getRoundId(), id, value, locked).send();
		}
		return true;
	}

	public void doChangeStrategy(final Strategies value, final boolean locked, int actionDelay) {
		finishAction();
		requested = null;
		schedule(actionDelay, () -> {
			if (value == Strategies.DISABLED) {
				disabled = true;
			} else {
				disabled = false;
				strategy.setType(value);
			}
			strategy.setLocked(locked);
			target = null;
		});
	}

	/**
	 * Undoes the action that waits for the server (a build waiting for it is removed).
	 */
	public boolean cancelAction() {
		Action action = requested;
		if (action == null) {
			return false;
		}
		requested = null;
		if (action == Action.BUILD) {
			context.removeTower(this);
		}
		return true;
	}

	public void onContextGameOver() {
		requested = null;
		target = null;
	}

	/**
	 * One round: the pending action, the cooldown, the target and the shot.
	 */
	public void update(long roundId) {
		if (actionTimer > 0 && --actionTimer == 0) {
			finishAction();
		}
		synchronized (shots) {
			for (Iterator<Projectile> it = shots.iterator(); it.hasNext();) {
				Projectile p = it.next();
				if (--p.roundsLeft <= 0) {
					it.remove();
					ProjectileFactory.release(p);
				}
			}
		}
		if (cooldown > 0) {
			cooldown--;
		}
		if (!active || disabled || selling) {
			return;
		}

		if (target != null && !(strategy.isLocked() && isInRange(target))) {
			target = null;
		}
		if (target == null) {
			List<Creep> candidates = new ArrayList<Creep>();
			for (Creep c : context.getCreepsCopy()) {
				if (isInRange(c)) {
					candidates.add(c);
				}
			}
			target = strategy.select(candidates);
		}
		if (target != null && cooldown <= 0) {
			synchronized (shots) {
				shots.add(ProjectileFactory.createProjectile(getCenterPosition(), target.getPosition()));
			}
			cooldown = type.getCooldown();
			Creep t = target;
			t.hurt(type.getDamage(), this);
			if (!t.isTargetable()) {
				target = null;
			}
		}
	}

	private boolean isInRange(Creep c) {
		if (!c.isTargetable()) {
			return false;
		}
		Point p = c.getPosition();
		Point me = getCenterPosition();
		long dx = p.x - me.x;
		long dy = p.y - me.y;
		return dx * dx + dy * dy <= (long) type.getRange() * type.getRange();
	}

	public void resetCooldownTimer() {
		cooldown = 0;
	}

	public void paintIcon(Graphics2D g) {
		if (cell == null) {
			return;
		}
		int x = (int) cell.getTranslation().getTranslateX();
		int y = (int) cell.getTranslation().getTranslateY();
		g.setColor(active ? color : color.darker().darker());
		g.fillRect(x + 3, y + 3, 15, 15);
		g.setColor(selling ? Color.RED : Color.BLACK);
		g.drawRect(x + 3, y + 3, 14, 14);
		// One dot per level
		g.setColor(Color.WHITE);
		for (int i = 0; i < type.getLevel(); i++) {
			g.fillRect(x + 5 + i * 3, y + 14, 2, 2);
		}
		if (disabled) {
			g.setColor(Color.GRAY);
			g.drawLine(x + 4, y + 4, x + 16, y + 16);
			g.drawLine(x + 16, y + 4, x + 4, y + 16);
		}
		if (isBusy()) {
			g.setColor(Color.YELLOW);
			g.fillRect(x + 14, y + 4, 3, 3);
		}
		if (selected) {
			g.setColor(Color.WHITE);
			g.drawRect(x + 1, y + 1, 18, 18);
		}
	}

	/**
	 * Paints the shots, and the range when selected and drawSelection is set. True if a shot was
	 * painted.
	 */
	public boolean paintEffects(Graphics2D g, GraphicsQualities quality, boolean drawSelection) {
		paintBasicEffects(g, quality, drawSelection);
		// Also painted from the sidebar, outside the tick thread
		synchronized (shots) {
			if (shots.isEmpty()) {
				return false;
			}
			Stroke s = g.getStroke();
			g.setStroke(new BasicStroke(2f));
			g.setColor(color.brighter());
			for (Projectile p : shots) {
				g.drawLine(p.from.x, p.from.y, p.to.x, p.to.y);
			}
			g.setStroke(s);
		}
		return true;
	}

	/**
	 * Paints the range when selected and drawSelection is set.
	 */
	public void paintBasicEffects(Graphics2D g, GraphicsQualities quality, boolean drawSelection) {
		if (selected && drawSelection && cell != null) {
			Point c = getCenterPosition();
			int r = type.getRange();
			g.setColor(Color.WHITE);
			g.drawOval(c.x - r, c.y - r, 2 * r, 2 * r);
		}
	}

	/**
	 * The centre of its cell in the context's display
	 */
	public Point getCenterPosition() {
		return new Point((int) cell.getTranslation().getTranslateX() + 10, (int) cell.getTranslation().getTranslateY() + 10);
	}

	public Cell getCell() {
		return cell;
	}

	public Context getContext() {
		return context;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public Towers getType() {
		return type;
	}

	public TowerStrategy getStrategy() {
		return strategy;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isSelling() {
		return selling;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return "Tower#" + id + "(" + type + ")";
	}
}
