package com.welvemex.client.game;

import com.weldelor.util.Checksum;
import com.weldelor.util.TimerUtil;
import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.weldelor.utilx.image.AnimatedImage;
import com.welvemex.client.ClientConfig;
import com.welvemex.client.CommonClient;
import com.welvemex.client.game.creeps.Creep;
import com.welvemex.client.game.creeps.CreepFactory;
import com.welvemex.client.game.grid.BuildableCell;
import com.welvemex.client.game.grid.Cell;
import com.welvemex.client.game.grid.Grid;
import com.welvemex.client.game.path.Path;
import com.welvemex.client.game.path.PathSegment;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.client.game.towers.TowerFactory;
import com.welvemex.client.themes.ThemeManager;
import com.welvemex.client.themes.UISounds;
import com.welvemex.client.ui.common.Fonts;
import com.welvemex.client.uplink.Uplink;
import com.welvemex.common.Point;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Strategies;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.client.BuildCreepRequest;
import com.welvemex.common.protocol.client.ExitGameNotification;
import com.welvemex.common.protocol.client.InvestmentRequest;
import com.welvemex.common.protocol.server.AsyncNotification;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.CreepBuildFailedNotification;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.GameOverNotification;
import com.welvemex.common.protocol.server.IngameMessage;
import com.welvemex.common.protocol.server.InvestmentNotification;
import com.welvemex.common.protocol.server.InvestmentResponse;
import com.welvemex.common.protocol.server.KillCountAck;
import com.welvemex.common.protocol.server.LifeLostNotification;
import com.welvemex.common.protocol.server.StateSyncNotification;
import com.welvemex.common.protocol.server.TowerActionFailedNotification;
import com.welvemex.common.protocol.server.TowerBuiltNotification;
import com.welvemex.common.protocol.server.TowerSoldExecuteNotification;
import com.welvemex.common.protocol.server.TowerSoldNotification;
import com.welvemex.common.protocol.server.TowerStrategyChangedNotification;
import com.welvemex.common.protocol.server.TowerUpgradedNotification;
import com.welvemex.common.protocol.server.TransferCreepNotification;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single player area of the game. It holds the players, grid, towers and creeps, applies server
 * messages to local state, and paints everything at its screen location.
 */
public abstract class Context {

	private static Logger logger = Logger.getLogger(Context.class.getName());

	private static CommonClient commonClient = CommonClient.getInstance();

	private static Composite opaque = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

	public static AnimatedImage buyAni = null;

	static {
		try {
			buyAni = new AnimatedImage("com/welvemex/client/resources/game/buy-ani.png", 9, 20);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	public static AnimatedImage sellAni = null;

	static {
		try {
			sellAni = new AnimatedImage("com/welvemex/client/resources/game/sell-ani.png", 9, 20);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	public static AnimatedImage nudgeAni = null;

	static {
		try {
			nudgeAni = new AnimatedImage("com/welvemex/client/resources/game/nudge-ani.png", 19, 19);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	public static AnimatedImage heartAni = null;

	static {
		try {
			heartAni = new AnimatedImage("com/welvemex/client/resources/game/heart.png", 13, 13);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	public static AnimatedImage diceImg = null;

	static {
		try {
			diceImg = new AnimatedImage("com/welvemex/client/resources/game/dice.png", 13, 13);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	public static AnimatedImage soundIcon = null;

	static {
		try {
			soundIcon = new AnimatedImage("com/welvemex/client/resources/game/sound-onoff.png", 100, 100);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	public static AnimatedImage startIndicator = null;

	static {
		try {
			startIndicator = new AnimatedImage("com/welvemex/client/resources/game/incoming.png", 19, 19);
		} catch (FileNotFoundException exception) {
			// Not critical
		}
	}

	private static int soundIconDelay = 20;

	private static final Font font = new Font("Verdana", Font.PLAIN, 10);
	private static final double deg90 = Math.PI / 2;
	private static final double deg45 = Math.PI / 4;

	// Players
	private Player self = null;
	private final List<Player> players = new ArrayList<>(4);

	// Listeners
	private final List<ContextListener> listeners = new ArrayList<>();

	// Tower & Creeps
	private final List<Tower> towers;
	private final List<Creep> creeps = new LinkedList<>();

	private Grid grid;

	// Location & Drawing Parameters
	private final int index;
	private ContextLocations location;
	private AffineTransform translation = new AffineTransform();
	private double rotationValue = 0.0;

	private Game game;
	private Uplink uplink;
	private MapModel map = null;

	private final Object integrityLock = new Object();
	private Rectangle bounds;
	private List<ContextAnimation> animations = new LinkedList<>();
	private List<ContextAnimation> bgAnimations = new LinkedList<>();
	private Thread waveThread = null;
	private final Object waveLock = new Object();

	private int soundIconTimer = 0;

	private GraphicsQualities graphicsQuality = commonClient.getConfig().getGraphicsQuality();
	private ClientConfig config = commonClient.getConfig();

	// Various
	private boolean gameOver = false;
	private long gameOverRoundId = -1;
	private boolean winner = false;

	// Other
	private Towers towerToBuild = null;
	private Tower selectedTower = null;
	private Strategies selectedStrategy = null;
	private long selectedTowerTime = 0;

	private long lastCreepSentTime = 0;

	public int takenLives = 0;
	private boolean endSoundPlayed = false;

	private boolean pausedByMe = false;

	private long pausedUntil = -1;

	private int lives;
	private String lives_hash;

	private long lifeLostAt = 0;

	private boolean drawCentered = false;

	/**
	 * A highlighted position (sent by teammate via Nudge).
	 */
	private Point nudgePosition = null;
	private long nudgeCounter = 0;

	private AtomicLong sandboxCreepId = new AtomicLong(0);

	/**
	 * The map must be set before setLocation runs, because the bounds depend on its size. The grid
	 * is built first because the tower list is sized to hold one tower per cell.
	 */
	protected Context(ContextLocations location, MapModel map, Game game, List<Player> players) {
		this.map = map;
		this.game = game;

		this.grid = new Grid(this);
		this.towers = new ArrayList<>(this.grid.getWidth() * this.grid.getHeight());
		this.uplink = Uplink.getInstance();

		// Players
		if (players != null) {
			this.players.addAll(players);
			for (Player p : this.players) {
				// self is the player whose id matches this client. It stays null in contexts
				// without the local player, and many actions refuse to run then.
				if (p.getId() == commonClient.getClientId()) {
					this.self = p;
				}
			}
			// Contexts with players start with 20 lives, and those without start with 0.
			setLives(20);
		} else {
			setLives(0);
		}

		// Nudge function is enabled only if PlayerContext
		if (isPlayerContext()) {
			this.grid.setNudgeEnabled(true);
		}

		// Location
		this.index = location.getIndex();
		// The index is fixed here, while the location can change later through setLocation.
		setLocation(location);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Get current game mode.
	 * @return
	 */
	public Modes getGameMode() {
		return this.game.getMode();
	}

	/**
	 * Each corner gets a rotation of 0, 90, 180 or 270 degrees. The final setLives call recomputes
	 * the lives hash.
	 */
	public void setLocation(ContextLocations location) {
		this.location = location;
		this.bounds = this.location.getBounds(this.map.getSize());

		// Initial translation
		this.translation.setToIdentity();
		this.translation.translate(this.bounds.getX(), this.bounds.getY());

		// Rotation
		this.rotationValue = 0;
		if (this.location == ContextLocations.TOPRIGHT) {
			this.rotationValue = deg90;
		} else if (this.location == ContextLocations.BOTTOMRIGHT) {
			this.rotationValue = deg90 * 2;
		} else if (this.location == ContextLocations.BOTTOMLEFT) {
			this.rotationValue = deg90 * 3;
		}

		// Lives overlay
		setLives(lives);
	}

	/**
	 * Finish initialization of Context:
	 * Initialize grid
	 */
	public void initialize() {
		this.grid.initialize(this.map, this.location);
	}

	/**
	 * Draw in the middle. Use in single mode.
	 */
	public void setDrawCentered(boolean drawCentered) {
		this.drawCentered = drawCentered;
		if (this.drawCentered) {
			this.bounds = this.location.getCenterBounds(this.map.getSize());
			logger.info(this + " Drawing centered at " + this.bounds);
		} else {
			this.bounds = this.location.getBounds(this.map.getSize());
		}

		// Translation
		this.translation.setToIdentity();
		this.translation.translate(this.bounds.getX(), this.bounds.getY());

		// Centred drawing is always unrotated.
		this.rotationValue = 0;
	}

	public boolean isDrawCentered() {
		return this.drawCentered;
	}

	public AffineTransform getTranslation() {
		return translation;
	}

	public double getRotationValue() {
		return rotationValue;
	}

	/**
	 * The actual update method that is called from game update method [cyclic].
	 * @param roundId
	 */
	public void update(long roundId) {
		// First find a target, then update towers
		if (!isGameOver()) {
			// Towers are updated before creeps, and not at all after game over. Creeps still move
			// after game over.
			Tower[] towers = this.getTowers();
			for (int i = 0; i < towers.length; i++) {
				towers[i].update(roundId);
			}
		}

		// Now take a look at what the creeps should do
		Creep[] creeps = getCreepsCopy(); // avoid ConcurrentModificationException
		for (int i = 0; i < creeps.length; i++) {
			creeps[i].update(roundId);
		}

		if (soundIconTimer > 0) {
			soundIconTimer--;
		}

		// Sync kills
		if (game.getMode() != Modes.SANDBOX) {
			// Kill counts are sent every 10 rounds, and never in sandbox mode.
			if (self != null && roundId % 10 == 0) {
				self.sendKillCounts();
			}
		}
	}

	/**
	 * Process an incoming message from the uplink
	 * @param igm
	 */
	protected void processMessage(IngameMessage igm) {
		// Credit and income sync applies only to the local player's own context.
		if (igm instanceof StateSyncNotification) {
			// Only sync credits for self
			StateSyncNotification ssn = (StateSyncNotification) igm;
			Player p = this.getPlayer(ssn.getClientId());
			if (p != null && p == this.self) {
				p.setCredits(ssn.getCredits(), "Server sync");
				fireCreditsChangedEvent();
				p.setIncome(ssn.getIncome(), "Server sync");
				fireIncomeChangedEvent();
			}
		} else if (igm instanceof KillCountAck) {
			// Acknowledged no. of creeps killed
			KillCountAck kca = (KillCountAck) igm;
			int[] kc = kca.getKillCounts();

			int credits = 0;
			// If no player is connected, the total player count is used instead, so the division
			// above does not hit zero.
			int nPlayers = getNumConnectedPlayers();
			if (nPlayers == 0) {
				nPlayers = getNumPlayers();
			}

			// The kill-count array needs at least 16 entries. Entry i counts kills of creep type
			// index i + 1.
			for (int i = 0; i < 16; i++) {
				if (kc[i] > 0) {
					Creeps c = Creeps.forIndex(i + 1); // Index is one off
					// Credits per kill are divided by the player count in integer math before
					// multiplying. For example, 25 per kill with 2 players gives 12 per kill, so 3
					// kills pay 36 and not 37.
					credits += (kc[i] * (game.getConfig().getCreditsPerKill(c) / nPlayers));
				}
			}

			if (self != null) {
				self.incrementCredits(credits, true, "Kills (ack)");
				fireCreditsChangedEvent();
			}
		} else if (igm instanceof InvestmentNotification) {
			InvestmentNotification in = (InvestmentNotification) igm;
			if (self != null) {
				self.incrementIncome(in.getIncomeChange(), "Investment");
			}
		} else if (igm instanceof InvestmentResponse) {
			// Ack for Investment that we sent
			InvestmentResponse ifn = (InvestmentResponse) igm;

			if (self != null && ifn.getClientId() == self.getId()) {
				// The full requested amount is charged, then the part the server did not invest is
				// refunded. For example, 100 requested and 80 actual means 100 charged and 20
				// refunded, a net charge of 80.
				long diff = ifn.getCredits() - ifn.getActualCredits();

				self.decrementCredits(ifn.getCredits(), true, "Investment (ack)");
				self.incrementCredits(diff, true, "Investment refund (post ack)");
				fireCreditsChangedEvent();
			}
		} else if (igm instanceof TowerBuiltNotification) {
			// Creates a new tower in the specified context
			TowerBuiltNotification tbn = (TowerBuiltNotification) igm;

			Cell cell = this.grid.getCell(tbn.getPosition().x, tbn.getPosition().y);
			if (cell == null || !(cell instanceof BuildableCell)) {
				logger.warn("Unable to create Tower for building: Cell at " + tbn.getPosition() + " in " + this + " is NULL or not a BuildingCell");
				return;
			}
			Tower tower = ((BuildableCell) cell).getTower();

			// We couldn't have built a tower on this cell ...
			if (tower != null && !tower.isActive() && tower.getOwnerId() == self.getId()) {
				// An inactive tower of our own on this cell is the pending local build. It is
				// cancelled and replaced by a tower created from the server's data.
				tower.cancelAction();
				tower = null;
			}

			// Once the placeholder is gone, a tower that is still present belongs to someone else
			// or is already active, and either case stops the build.
			if (tower == null) {
				tower = TowerFactory.createTower(tbn.getType(), this, tbn.getBuilderId());
			} else if (tower.getOwnerId() != self.getId()) {
				logger.error("Unable to build " + tower + " at " + cell + ": There is already a tower owned by someone else ?!");
				return;
			} else if (tower.isActive()) {
				logger.error("Unable to build " + tower + " at " + cell + ": Tower is already active ?!");
				return;
			}

			tower.setId(tbn.getId());
			tower.doBuild(((BuildableCell) cell), tbn.getActionDelay());
		} else if (igm instanceof TowerUpgradedNotification) {
			// Handles an upgraded tower
			TowerUpgradedNotification tun = (TowerUpgradedNotification) igm;

			Tower tower = this.findTower(tun.getTowerId());
			if (tower != null) {
				Player owner = game.getPlayer(tower.getOwnerId());
				if (owner != null && !owner.isConnected()) {
					tower.setOwnerId(tun.getPlayerId());
				}

				tower.doUpgrade(tun.getActionDelay(), tun.getPlayerId());
			} else {
				logger.warn("Unable to process TowerUpgradedNotification: Tower is NULL");
			}
		} else if (igm instanceof TowerStrategyChangedNotification) {
			// Handles a changed tower strategy
			TowerStrategyChangedNotification tscn = (TowerStrategyChangedNotification) igm;

			Tower tower = this.findTower(tscn.getTowerId());
			if (tower != null) {
				tower.setOwnerId(tscn.getPlayerId());
				tower.doChangeStrategy(tscn.getStrategy(), tscn.isLocked(), tscn.getActionDelay());
			} else {
				logger.warn("Unable to process TowerStrategyChangedNotification: Tower is NULL");
			}
		} else if (igm instanceof TowerSoldNotification) {
			// Handles a sold tower
			TowerSoldNotification tsn = (TowerSoldNotification) igm;

			Tower tower = this.findTower(tsn.getTowerId());
			if (tower != null) {
				tower.doSell(tsn.getActionDelay());
			} else {
				logger.warn("Unable to process TowerSoldNotification: Tower is NULL");
			}
		} else if (igm instanceof TowerSoldExecuteNotification) {
			TowerSoldExecuteNotification tsx = (TowerSoldExecuteNotification) igm;

			Tower tower = this.findTower(tsx.getTowerId());
			if (tower != null) {
				if (tower.isSelling()) {
					tower.executeSell();
				} else {
					logger.warn("Unable to process TowerSoldExecuteNotification: Tower is not selling");
				}
			} else {
				logger.warn("Unable to process TowerSoldExecuteNotification: Tower is NULL");
			}
		} else if (igm instanceof CreepBuiltNotification) {
			// Add the incoming creep
			CreepBuiltNotification cbn = (CreepBuiltNotification) igm;

			// The start segment is chosen from the creep id.
			PathSegment start = this.getGrid().getPath().getStart(cbn.getCreepId(), this);

			Creep creep = CreepFactory.createCreep(this, cbn.getCreepType(), start, cbn.getActionDelay());
			creep.setId(cbn.getCreepId());
			creep.setSenderId(cbn.getBuilderId());

			// addCreep returns -1 when an equal creep is already in the list. The creep is still
			// used for sound and sender bookkeeping below.
			int pos = this.addCreep(creep);

			if (pos < 0) {
				logger.warn("Failed to create incoming " + creep + " in " + this.toString() + " at round " + this.game.getRoundId() + ": Already present");
			}

			if (this.isGameOver() || !this.isPlayerContext()) {
				// game is over so no real game going on .. hush!
			} else {
				creep.playIncomingSound();
			}

			// A sender id of 0 or less means no player context is credited for this creep.
			if (creep.getSenderId() > 0) {
				// Locate the context of the player who sent that creep
				Context sendingContext = game.getContextByPlayerId(creep.getSenderId());
				if (sendingContext != null) {
					// Duplicate notifications skip the sender callback, so its credit and income
					// changes are applied only once.
					if (!cbn.isDuplicate()) {
						sendingContext.onCreepSent(creep, cbn.isDelayed());
					}
				} else {
					logger.warn(creep + " built by player " + creep.getSenderId() + " has no sending context");
				}
			}
		} else if (igm instanceof TransferCreepNotification) {
			// Transfer the creep to this context and add it there
			TransferCreepNotification tcn = (TransferCreepNotification) igm;

			PathSegment start = this.getGrid().getPath().getStart(tcn.getCreepId(), this);

			Creep creep = CreepFactory.createCreep(this, tcn.getCreepType(), start, tcn.getBuildDelay());
			creep.setId(tcn.getCreepId());
			creep.setSenderId(tcn.getCreatorId());
			// A transferred creep keeps its remaining health and transfer count instead of
			// starting fresh.
			creep.setHealth(tcn.getCreepHealth());
			creep.setTransferCount(tcn.getTransferCount());

			int pos = this.addCreep(creep);

			if (pos < 0) {
				logger.warn("Failed to transfer " + creep + " to " + this.toString() + " at round " + this.game.getRoundId() + ": Already present");
			}

			if (this.isGameOver() || !this.isPlayerContext()) {
				// game is over so no real game going on .. hush!
			} else {
				creep.playIncomingSound();
			}
		} else if (igm instanceof LifeLostNotification) {
			// We lost lives
			LifeLostNotification lln = (LifeLostNotification) igm;
			Context creator = findContextByPlayerId(lln.getBuilderId()); // the context this creep should have originated from

			// Once lives reach 0, further life-lost messages are ignored. Otherwise the server's
			// lives value replaces the local one.
			if (this.getLives() > 0) {

				this.setLives(lln.getLives());

				if (creator != null) {
					// takenLives counts lives this context's creeps took from others.
					++creator.takenLives;
				}
				this.fireLivesChangedEvent();
				this.displayLifeLostOverlay();

				if (isPlayerContext()) {
					ThemeManager.getInstance().getCreepSoundTheme().getCreepSpec(lln.getCreepType()).playEscapeSound();
				}
			}
		} else if (igm instanceof GameOverNotification) {
			// Game over
			GameOverNotification gon = (GameOverNotification) igm;

			// Only the first game-over message runs the shutdown steps. The winner flag below is
			// applied on every message.
			if (!this.isGameOver()) {
				this.setGameOver(gon.getRoundId());

				if (!gon.isWinner()) {
					this.setLives(0);
					this.fireLivesChangedEvent();

					// When teams have a single player, a losing player's creeps still alive in
					// every context are killed.
					if (getGameMode().getMaxTeamSize() == 1) {
						if (this.game.isDebugEnabled()) {
							logger.info("Killing all remaining creeps from " + this + " in other contexts at round " + this.game.getRoundId());
						}

						List<Context> contexts = this.getGame().getContexts();
						for (Context gc : contexts) {
							if (gc != null) {
								int n = 0;
								for (Creep c : gc.getCreepsCopy()) {
									if (c.getHealth() > 0) {
										if (this.containsPlayerId(c.getSenderId())) {
											c.kill(null);
											++n;
										}
									}
								}
								if (this.game.isDebugEnabled()) {
									logger.info("Killed " + n + " creeps sent by " + this + " inside of " + gc);
								}
							}
						}
					}
				}
			}

			this.setWinner(gon.isWinner());
		} else if (igm instanceof TowerActionFailedNotification) {
			// This is sent when a tower action (buy, sell, upgrade, changeStrategy, etc) failed at the server
			TowerActionFailedNotification tafn = (TowerActionFailedNotification) igm;

			// The tower action is cancelled whether or not there is a refund, so the tower is
			// unlocked for new actions.
			if (tafn.getRefundAmount() != 0) {
				Player p = getPlayer(tafn.getClientId());
				if (p != null && p == this.self) {
					// Balance the credits first
					p.decrementCredits(tafn.getRefundAmount(), true, "Failed tower action balance");
					// balance it up again with refund
					p.incrementCredits(tafn.getRefundAmount(), true, "Failed tower action refund");
					fireCreditsChangedEvent();
				}
			}

			// We need to unlock the tower in order to be able to build again
			this.cancelTowerAction(tafn.getTowerId(), tafn.getPosition());
		} else if (igm instanceof CreepBuildFailedNotification) {
			// This is sent when creeps failed to be built at the server
			CreepBuildFailedNotification cbfn = (CreepBuildFailedNotification) igm;

			if (cbfn.getRefundAmount() != 0) {
				Player p = this.getPlayer(cbfn.getClientId());
				if (p != null && p == this.self) {
					if (cbfn.getRefundAmount() != 0) {
						// Balance the credits first
						p.decrementCredits(cbfn.getRefundAmount(), true, "Failed creep build balance");
						// balance it up again with refund
						p.incrementCredits(cbfn.getRefundAmount(), true, "Failed creep build refund");
						fireCreditsChangedEvent();
					}
				}
			}
		} else if (igm instanceof AsyncNotification) {
			// Something is asynchronous. Show a message about the async player
			AsyncNotification an = (AsyncNotification) igm;
			Player p = this.getPlayer(an.getClientId());
			if (p != null) {
				// The name is passed as the chat sender, so the placeholder is filled with an
				// empty string.
				ChatMessage scm = new ChatMessage(p.getName(), Translator.__("%nameAlwaysFirst% is asynchronous (%reason%)", "nameAlwaysFirst", "", "reason", an.getReason()).trim(), true);
				game.onUplinkMessage(scm);
			}
		} else {
			logger.warn(this + " Unable to handle ingame message: " + igm);
		}
	}

	/**
	 * Start the life lost overlay
	 */
	public void displayLifeLostOverlay() {
		this.lifeLostAt = TimerUtil.reliableMs();
	}

	protected void onGameStart() {
	}

	protected void onNewRound(int incomeRound) {
		// Every player's income is added to their credits once per round.
		for (Player p : players) {
			// This sets your real credit, incrementing it by your income
			p.incrementCredits(p.getIncome(), true, "New round income");
		}
		fireCreditsChangedEvent();
	}

	public void onPaused(boolean paused, int maxPauseMs) {
		if (paused) {
			pausedByMe = true;
			// pausedUntil is the end time shown in the countdown.
			pausedUntil = TimerUtil.reliableMs() + maxPauseMs;
			firePausedEvent(true);
			logger.info(this + " paused the game");
			UISounds.COUNTER.play();
		} else {
			pausedByMe = false;
			pausedUntil = 0;
			firePausedEvent(false);
			logger.info(this + " unpaused the game");
		}
	}

	public boolean isPlayerContext() {
		return this instanceof PlayerContext;
	}

	public void paint(Graphics2D g, GraphicsQualities quality) {
		if (g == null) {
			return;
		}

		graphicsQuality = quality;
		// Every section below resets to this saved transform plus the context translation, so
		// transforms left by grid, tower or text painting do not carry over.
		AffineTransform save = g.getTransform();

		g.setComposite(opaque);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// General translation, rotation, etc
		g.transform(this.translation);

		// Paint grid
		getGrid().paint(g, quality);

		// Reset translation and draw position overlays
		g.setTransform(save);
		g.transform(this.translation);

		// Bg animations
		if (quality.getMaxContextAnimations() > 0) {
			Iterator<ContextAnimation> ait = bgAnimations.iterator();
			ContextAnimation ani;
			while (ait.hasNext()) {
				ani = ait.next();
				if (!ani.draw(g)) {
					ait.remove();
				}
			}
		}

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, config.isUseInterpolation() ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, config.isUseInterpolation() ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

		// Draw all creeps
		synchronized (creeps) {
			for (Creep c : creeps) {
				c.paint(g, quality);
			}
		}

		// Draw all tower icons and effects
		int maxEffects = quality.getMaxEffects();
		int nEffects = 0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, quality.useEffectAntialias() ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		synchronized (towers) {
			for (Tower t : getTowers()) {
				t.paintIcon(g);

				// A maxEffects of 0 means no cap. Otherwise, once that many towers report drawn
				// effects, the rest get only basic effects.
				if (maxEffects > 0 && nEffects >= maxEffects) {
					// Paint only the basics
					t.paintBasicEffects(g, quality, true);
				} else {
					if (t.paintEffects(g, quality, true)) {
						nEffects += 1;
					}
				}
			}
		}

		// Place the translation back at origin
		g.setTransform(save);
		g.transform(this.translation);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// Animations
		if (quality.getMaxContextAnimations() > 0) {
			Iterator<ContextAnimation> ait = animations.iterator();
			ContextAnimation ani;
			while (ait.hasNext()) {
				ani = ait.next();
				if (!ani.draw(g)) {
					ait.remove();
				}
			}
		}

		// Nudged Position
		drawNudge(g, quality);

		// Darken the context while game over or paused
		if (quality.useTransparency() && (isGameOver() || this.game.isPaused())) {
			g.setComposite(EmptyContext.inactiveAlpha);
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, grid.getDisplayWidth(), grid.getDisplayHeight());
			g.setComposite(opaque);
		}

		// No game running - show start indicators
		if (!this.game.hasStarted() && (this instanceof PlayerContext || this.game.isSpectating())) {
			// Opaque everything
			g.setComposite(opaque);

			// Points where the creeps come in
			for (Iterator<PathSegment> it = this.grid.getPath().getStarts().iterator(); it.hasNext();) {
				PathSegment start = it.next();
				// Each start segment needs at least one successor. The loop moves past underground
				// segments and segments that loop back to themselves, until it reaches the first
				// visible one.
				PathSegment suc = start.getSuccessors().get(0);

				while (start.isUnderground() || start.equals(suc)) {
					start = suc;
					suc = start.getSuccessors().get(0);
				}

				Graphics2D gsi = (Graphics2D) g.create();
				Point p = start.clone();
				Path.translatePoint(p, location, this.grid.getWidth(), this.grid.getHeight());
				// Cells are 20 px, so the grid position is scaled to pixels.
				gsi.translate(p.x * 20, p.y * 20);
				startIndicator.draw(gsi, 1, 1);
				gsi.dispose();
			}

			g.setColor(Color.WHITE);
			// Start counter 9 and up shows loading, 6 to 8 shows the starting text, and 1 to 5
			// shows the number. After the start, "GO!" stays while the counter is -1 or higher.
			if (this.game.getStartCounter() >= 9) {
				drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 34), Translator.__("Loading..."), 0);
			} else if (this.game.getStartCounter() >= 6) {
				drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 34), Translator.__("Game starting in..."), 0);
			} else if (this.game.getStartCounter() >= 1) {
				drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 204), this.game.getStartCounter() + "", -20);
			}
		} else if (this.game.hasStarted() && this.game.getStartCounter() >= -1) {
			g.setColor(Color.WHITE);
			drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 102), Translator.__("GO!"), -5);
		}

		if (this.game.isPaused()) {
			if (this.game.isReconnecting()) {
				// Connection problem
				g.setColor(Color.LIGHT_GRAY);
				drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 34), Translator.__("Connection problem"), -10);
				if (this.isPlayerContext()) {
					drawCentered(g, quality, new Font("Verdana", Font.BOLD, 15), Translator.__("Reconnecting..."), 20);
				}
			} else if (!isGameOver()) {
				// Self-induced pause
				g.setColor(Color.LIGHT_GRAY);

				if (pausedByMe) {
					// This uses long division, so floor has no effect. 4300 ms left shows 5.
					// Negative time shows 1 until 1000 ms past, then 0 after the clamp.
					int timeleft = 1 + (int) Math.floor((pausedUntil - TimerUtil.reliableMs()) / 1000);
					if (timeleft < 0) {
						timeleft = 0;
					}

					drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 47),
							Translator.__("Paused") + " (" + timeleft + ")",
							0);
				} else {
					drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 47), Translator.__("Paused"), 0);
				}
			}
		}

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// Overlay for lost lives; do this if not game over and last time is set
		long now = TimerUtil.reliableMs();
		// The overlay lasts 500 ms after the last life lost.
		if (!isGameOver() && lifeLostAt > now - 500) {
			// Only draw if it's been less than 500 ms
			if (quality.useTransparency()) {
				float alpha = 0.5f;
				// Alpha fades linearly from 0.5 to 0. At 250 ms it is 0.5 - 0.5 * 250 / 500 =
				// 0.25.
				alpha -= alpha * (now - lifeLostAt) / 500f;
				if (alpha > 1) {
					alpha = 1;
				}
				if (alpha < 0) {
					alpha = 0;
				}
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				g.setColor(Color.RED);
				g.fillRect(0, 0, (int) this.getBounds().getWidth(), (int) this.getBounds().getHeight());
				g.setComposite(opaque);
			} else {
				// try only red border
				g.setColor(Color.RED);
				g.setStroke(new BasicStroke(2f));
				g.drawRect(1, 1, (int) getBounds().getWidth() - 2, (int) getBounds().getHeight() - 2);
			}
		}

		// Various copy
		if (isGameOver()) {
			if (!isWinner()) {
				// Red, no life left
				g.setColor(Color.RED);
				g.setFont(new Font("Verdana", Font.BOLD, 45));
				drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 46), Translator.__("Game Over"), -10);

				if (this instanceof PlayerContext) {
					drawCentered(g, quality, new Font("Verdana", Font.BOLD, 15), Translator.__("Sad but true"), 20);
					// endSoundPlayed makes the end sound play once, not on every frame.
					if (!this.endSoundPlayed) {
						if (isPlayerContext()) {
							UISounds.GAMEOVER.play();
						}
						this.endSoundPlayed = true;
					}
				}
			} else {
				// White is better ...
				g.setColor(Color.WHITE);
				drawCentered(g, quality, Fonts.DOT.getFont(Font.PLAIN, 46), this.getNumPlayers() > 1 ? Translator.__("Winners") : Translator.__("Winner"), -10);

				if (this instanceof PlayerContext) {
					drawCentered(g, quality, new Font("Verdana", Font.BOLD, 15), Translator.__("Well played!"), 20);
					if (!this.endSoundPlayed) {
						if (isPlayerContext()) {
							UISounds.WINNER.play();
						}
						this.endSoundPlayed = true;
					}
				}
			}
		}

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// Sound on/off icon
		if (this.soundIconTimer > 0 && isPlayerContext()) {
			// Sequence 1 shows the muted icon and 0 shows the unmuted icon.
			soundIcon.setSequenceIndex(commonClient.getConfig().isSoundMuted() ? 1 : 0, 0);
			Composite prevComp = g.getComposite();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
			soundIcon.draw(g, (int) (this.getBounds().getWidth() - soundIcon.getFrameWidth()) / 2, (int) (this.getBounds().getHeight() - soundIcon.getFrameHeight()) / 2);
			g.setComposite(prevComp); // reset previous composite
		}

		g.setClip(null);

		// Paint player names and lives information at the end
		this.paintPlayerInfo(g, quality);

		// Paint tooltips
		this.getGrid().paintTooltip(g, quality);

		// Undo location-based transformations(i.e. translations and rotations)
		g.setTransform(save);
	}

	/**
	 * Paints the surroundings of the selected tower and its effects
	 *
	 * @param g Graphics object used for painting
	 * @param quality The current GraphicsQuality object
	 */
	public boolean drawTowerSelection(Graphics2D g, GraphicsQualities quality, int width, int height) {
		Tower selTower = this.selectedTower;
		if (null == selTower) {
			return false;
		}

		AffineTransform save = g.getTransform();

		int tx = (int) selTower.getCell().getTranslation().getTranslateX();
		int ty = (int) selTower.getCell().getTranslation().getTranslateY();
		// The selected tower's cell centre is moved to the middle of the width x height area. The
		// -10 is half of a 20 px cell.
		g.translate(-tx - 10 + width / 2, (-ty - 10) + height / 2);

		int cellX = tx / 20;
		int cellY = ty / 20;

		// This is integer division, so ceil has no effect. A width of 200 gives nX = 5, and 11
		// columns centred on the tower are painted.
		int nX = (int) Math.ceil((width / 2) / 20);
		int nY = (int) Math.ceil((height / 2) / 20);

		getGrid().getBackgroundImage().draw(g);

		// Paint only in the dimensions of the canvas
		for (int x = cellX - nX; x < cellX + nX + 1; x++) {
			for (int y = cellY - nY; y < cellY + nY + 1; y++) {
				Cell cell = this.grid.getCellByDisplayLocation(x * 20, y * 20);
				if (cell != null) {
					cell.paintTower(g, quality);
					if (!quality.useSimplifiedTowerView()) {
						cell.paintCreeps(g, quality);
					}

					Tower t = cell.getTower();
					if (t != null && t == selTower) {
						t.paintEffects(g, quality, false);
					}
				}
			}
		}

		g.setTransform(save);

		return true;
	}

	private void drawCentered(Graphics2D g, GraphicsQualities quality, Font f, String s, int offset_y) {
		int width = (int) this.bounds.getWidth();
		int height = (int) this.bounds.getHeight();

		FontMetrics fm = g.getFontMetrics(f);
		// The text is centred in the bounds, and offset_y moves it from the vertical centre.
		int x = (width - fm.stringWidth(s)) / 2;
		int y = (height + fm.getAscent()) / 2 + offset_y;

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				quality.useTextAntialias() ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, quality.useTextAntialias() ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

		Color c = g.getColor();
		g.setFont(f);

		// Draw the text outline
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
		// Four copies offset by 2 px in translucent black form the outline under the final text.
		g.setColor(Color.BLACK);
		g.drawString(s, x + 2, y + 2);
		g.drawString(s, x - 2, y + 2);
		g.drawString(s, x + 2, y - 2);
		g.drawString(s, x - 2, y - 2);

		// Now draw the text
		g.setComposite(opaque);
		g.setColor(c);
		g.drawString(s, x, y);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	private void paintPlayerInfo(Graphics2D g, GraphicsQualities quality) {
		int nPlayers = players.size();
		if (nPlayers == 0) {
			return;
		}

		// Remember antialias hint
		Object prevHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// Join the player names
		StringBuilder sb = new StringBuilder();
		// Names are joined as "A, B & C".
		for (int i = 0; i < nPlayers; i++) {
			if (i > 0) {
				if (i + 1 == nPlayers) {
					sb.append(" & ");
				} else {
					sb.append(", ");
				}
			}
			sb.append(players.get(i).getName());
		}

		// Draw player names
		if (nPlayers == 1 && !players.get(0).isConnected()) {
			g.setColor(Color.DARK_GRAY);
		} else {
			g.setColor(Color.WHITE);
		}

		g.setFont(new Font("Verdana", Font.BOLD, 11));

		// PlayerContext
		if (this instanceof PlayerContext) {
			g.setColor(Color.YELLOW);
		}

		// Lives
		Color livesColor = Color.GRAY;
		// Lives of 15 and up show green, 10 and up yellow, 5 and up orange, 1 and up red, and 0
		// gray.
		if (lives >= 15) {
			livesColor = Color.GREEN;
		} else if (lives >= 10) {
			livesColor = Color.YELLOW;
		} else if (lives >= 5) {
			livesColor = Color.ORANGE;
		} else if (lives >= 1) {
			livesColor = Color.RED;
		}

		int x = 10;
		// Top contexts draw the info line above the grid, and bottom contexts draw it below.
		int y = location.isTop() ? -12 : 339;
		int w = (this.map.getWidth() == 32 ? 631 : 311);
		g.drawString(sb.toString(), x, y);

		// Draw lives
		g.setColor(livesColor);
		// Lives are right-aligned at the info width, the heart is 15 px to their left, and bets
		// with the dice go further left.
		x += w - 26;
		g.drawString(lives + "", x, y);
		x -= 15;
		heartAni.draw(g, x, y - 11);

		// Draw bets
		int bets = 0;
		for (Player p : this.players) {
			if (p != null) {
				bets += p.getBets();
			}
		}
		if (bets > 0) {
			// Bets are drawn only when the players' total is above zero.
			x -= 25;
			if (gameOver) {
				g.setColor(Color.DARK_GRAY);
			} else {
				g.setColor(Color.WHITE);
			}
			g.drawString(bets + "", x, y);
			x -= 18;
			diceImg.draw(g, x, y - 11);
		}

		// Switch antialiasing back to prev
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevHint);
	}

	/**
	 * Verifies if the client can send a creep.
	 *
	 * @return true if a creep can be sent
	 */
	public boolean canSendCreep() {
		// The same conditions block investments and tower actions.
		if (self == null || isGameOver() || this.game.isPaused() || !this.game.hasStarted()) {
			if (this.game.isDebugEnabled()) {
				logger.info("Cannot send creep: No player, game over, paused or not yet started");
			}
			return false;
		}

		if (!game.getMode().canPlayerSendCreeps()) {
			if (this.game.isDebugEnabled()) {
				logger.info("Cannot send creep: Cannot send creeps in " + game.getMode() + " mode");
			}
			return false;
		}

		// Double-click guard
		long ts = TimerUtil.reliableMs();
		// A second send within 125 ms of the last one is rejected. With >=, exactly 125 ms is also
		// rejected.
		if (lastCreepSentTime + 125 >= ts) {
			if (this.game.isDebugEnabled()) {
				logger.info("Cannot send creep: Delay is too short (" + lastCreepSentTime + "+" + 125 + " < " + ts + ")");
			}
			return false;
		}

		return true;
	}

	/**
	 * Send a creep - this is done in several steps, including the ack.
	 *
	 * @param type
	 * @return true if the creep was sent
	 */
	public synchronized boolean sendCreep(Creeps type) {
		if (!canSendCreep()) {
			return false;
		}

		// Check credit budget
		int creditsChange = this.game.getConfig().getCreditsPerSend(type);
		// creditsChange is the signed change for this send. A cost is negative, so with 60 credits
		// a cost of -50 passes (60 - 50 = 10 >= 0).
		if (self.getRealCredits() + creditsChange >= 0) {

			// This is the acual credit decrement
			if (creditsChange != 0) {
				// The cost is charged at once, before any server round trip. onCreepSent charges
				// the same amount again with the confirmed flag when the creep comes back.
				if (!self.decrementCredits(-creditsChange, false, "Sent " + type)) {
					return false;
				}

				fireCreditsChangedEvent();
			}

			// The timestamp is set only for sends that pass the credit check. It feeds the 125 ms
			// guard in canSendCreep.
			lastCreepSentTime = TimerUtil.reliableMs();

			if (this.game.getMode() == Modes.SANDBOX) {
				// We build the creep locally
				long creepId = this.sandboxCreepId.incrementAndGet();
				// In sandbox mode, ids come from a local counter that starts at 1, so they never
				// repeat within this context.
				PathSegment start = this.getGrid().getPath().getStart(creepId, this);
				Creep creep = CreepFactory.createCreep(this, type, start, 50);
				creep.setId(creepId);
				creep.setSenderId(self.getId());
				this.addCreep(creep);
				creep.playIncomingSound();
			} else {
				// Everything else builds at server
				new BuildCreepRequest(game.getRoundId(), type).send();
			}

			return true;
		}

		if (this.game.isDebugEnabled()) {
			logger.info("Cannot send creep " + type + ": Not enough credits (" + self.getRealCredits() + ")");
		}

		return false;
	}

	/**
	 * Callback after a creep is created - used to confirm our own virtual credit drop.
	 *
	 * @param creep
	 */
	public void onCreepSent(Creep creep, boolean isDelayed) {
		if (self == null) {
			return;
		}

		// If it's our own creep
		if (self.getId() == creep.getSenderId()) {
			// Only our own creeps change our credits and income. The cost and income are looked up
			// by creep type again, not carried over from sendCreep.
			int creditsChange = this.game.getConfig().getCreditsPerSend(creep.getType());
			if (creditsChange != 0) {
				self.decrementCredits(-creditsChange, true, "Sent " + creep + " (ack)");
				fireCreditsChangedEvent();
			}
		}

		// Add the income for the sent creep
		int incomeChange;
		if (self.getId() == creep.getSenderId()) {
			incomeChange = this.game.getConfig().getIncomePerSend(creep.getType());
		} else {
			incomeChange = 0;
		}

		if (incomeChange != 0) {
			self.incrementIncome(incomeChange, "Sent " + creep + " (ack)");
			fireIncomeChangedEvent();

			// A delayed creep also pays its income into credits right away, on top of raising the
			// income rate.
			if (isDelayed) {
				// Increment our credits as well when it was delayed
				self.incrementCredits(incomeChange, true, "Sent " + creep + " (delayed income)");
				fireCreditsChangedEvent();
			}
		}
	}

	/**
	 * Sends a wave of creeps of the given type.
	 * This method dispatches the wave in a new dedicated thread and thus avoids overhead in the AWT Thread.
	 *
	 * @param type The type of creep being sent
	 * @return true if the wave was sent
	 */
	public boolean sendCreepsWave(Creeps type) {
		if (!canSendCreep()) {
			return false;
		}

		// This unlocked check lets a running wave return early. The check is repeated under
		// waveLock so that only one WaveRunner thread is ever created.
		if (waveThread != null) {
			return false;
		}

		int creditsChange = this.game.getConfig().getCreditsPerSend(type);
		if (self.getRealCredits() + creditsChange >= 0) {
			// Only the creation is guarded. The thread is started after the lock is released, and
			// onWaveComplete clears the field so the next wave can start.
			synchronized (waveLock) {
				if (waveThread != null) {
					return false;
				}

				waveThread = new Thread(new WaveRunner(this, type));
				waveThread.setName("WaveThread");
			}

			// Build the whole wave
			waveThread.start();
			// True means the wave thread was started, not that every creep was sent.
			return true;
		}
		return false;
	}

	/**
	 * Executed when a wave has been completed.
	 */
	protected void onWaveComplete() {
		waveThread = null;
	}

	/**
	 * Invest the given amount of credits.
	 *
	 * @param credits
	 * @return true if the send was valid
	 */
	public boolean sendInvestment(long credits) {
		if (credits < 0) {
			logger.info("Cannot send investment: Credits are negative");
			return false;
		}

		if (self == null || isGameOver() || this.game.isPaused() || !this.game.hasStarted()) {
			if (this.game.isDebugEnabled()) {
				logger.info("Cannot send investment: No player, game over, paused or not yet started");
			}
			return false;
		}

		// An interest rate of 0 disables investing.
		if (this.game.getConfig().getInterestRate() == 0) {
			if (this.game.isDebugEnabled()) {
				logger.info("Cannot send investment: Cannot send investments in " + this.game.getMode() + " mode");
			}
			return false;
		}

		// A zero investment counts as a success but sends nothing and charges nothing.
		if (credits == 0) {
			// 0 credit investment, do not send
			return true;
		}

		// Credits are charged locally before the request is sent. The InvestmentResponse later
		// settles the difference against the actual amount.
		if (self.decrementCredits(credits, false, "Investment")) { // always real
			fireCreditsChangedEvent();
			new InvestmentRequest(this.game.getRoundId(), credits).send();
			UISounds.SELECT.play();
			return true;
		}

		if (this.game.isDebugEnabled()) {
			logger.info("Cannot send investment: Not enough credits");
		}

		return false;
	}

	/**
	 * Checks whether a tower can be upgraded or not.
	 *
	 * @param tower The tower in question
	 * @return
	 */
	public boolean isTowerUpgradeable(int playerId, Tower tower) {
		// Any player of this context may upgrade any tower in it. Ownership is not checked here.
		return (tower.getOwnerId() != null && tower.getContext() != null && this.equals(tower.getContext()) && containsPlayerId(playerId));
	}

	/**
	 * Checks whether the given tower can be:
	 * a) Sold or
	 * b) Changed=strategy, locked, disabled
	 *
	 * @param tower The tower in question
	 * @return
	 */
	public boolean isTowerAccessible(int playerId, Tower tower) {
		// Selling or changing a strategy is allowed on our own towers, or on towers whose owner is
		// in this context but disconnected.
		if (tower.getOwnerId() != null && tower.getContext() != null && this.equals(tower.getContext()) && containsPlayerId(playerId)) {
			if (tower.getOwnerId() == playerId) {
				// It's our own tower
				return true;
			} else {
				// Not our own, but available if the other guy is not connected
				Player p = getPlayer(tower.getOwnerId());
				if (p != null && !p.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Create a new towerAni that stays above this tower
	 *
	 * @param ani
	 * @param tower
	 */
	public void createAni(AnimatedImage ani, Tower tower) {
		// Added without checking the quality cap.
		this.animations.add(new ContextAnimation(this, ani, tower.getCenterPosition()));
	}

	/**
	 * Create a new creepAni that is drawn above the creeps
	 *
	 * @param ani
	 * @param creep
	 */
	public void createAni(AnimatedImage ani, Creep creep) {
		// Creep animations stop at the quality cap. Tower animations above have no cap.
		if (this.animations.size() >= graphicsQuality.getMaxContextAnimations()) {
			return;
		}
		this.animations.add(new ContextAnimation(this, ani, creep.getPosition()));
	}

	/**
	 * Create a new creepAni that is used for background animations, i.e. drawn under the creeps.
	 *
	 * @param ani
	 * @param creep
	 */
	public void createBgAni(AnimatedImage ani, Creep creep) {
		// Foreground and background animations share one cap. Because of >, one more than the cap
		// is allowed: with a cap of 10 and 6 + 4 running, another is still added.
		if (this.animations.size() + this.bgAnimations.size() > graphicsQuality.getMaxContextAnimations()) {
			return;
		}
		this.bgAnimations.add(new ContextAnimation(this, ani, creep.getPosition()));
	}

	// Actions
	/**
	 * Build a tower.
	 *
	 * @param type
	 * @param cell The cell to build on
	 * @return true if the tower was built
	 */
	public boolean buildTower(Towers type, Cell cell) {
		if (self == null) {
			logger.warn("Unable to build " + type + " at " + cell + ": Context owner mismatch");
			return false;
		}

		if (type == null) {
			logger.warn("Unable to build " + type + " at " + cell + ": Tower type is NULL");
			return false;
		}

		if (!this.game.hasStarted()) {
			logger.warn("Unable to build " + type + " at " + cell + ": Game has not started");
			return false;
		}

		if (this.game.isPaused() || this.isGameOver()) {
			logger.warn("Unable to build " + type + " at " + cell + ": Game is paused or over");
			return false;
		}

		return Tower.build(type, this, cell);
	}

	/**
	 * Upgrades a tower.
	 *
	 * @param tower The tower who to upgrade.
	 * @return true if tower was upgraded
	 */
	private boolean upgradeTower(Tower tower) {
		if (tower == null) {
			return false;
		}

		if (this.game.isPaused() || this.isGameOver()) {
			logger.warn("Unable to upgrade " + tower + ": Game is paused or over");
			return false;
		}

		// Tower upgradeable?
		if (self != null && this.isTowerUpgradeable(self.getId(), tower)) {
			// Building a tower and upgrading a tower at the same time should not be possible
			this.setTowerToBuild(null);

			// The build selection is cleared before upgrading, even when the upgrade then fails.
			if (tower.upgrade()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Upgrades the currently selected tower.
	 *
	 * @return true if the tower was upgraded
	 */
	public boolean upgradeSelectedTower() {
		return upgradeTower(getSelectedOrHighlightedTower());
	}

	/**
	 * Sell a tower. From then on it will be reserved to sell operation.
	 *
	 * @param tower
	 * @return true if a sell request has been sent
	 */
	public boolean sellTower(Tower tower) {
		if (tower == null) {
			return false;
		}

		if (this.game.isPaused() || this.isGameOver()) {
			logger.warn("Unable to sell " + tower + ": Game is paused or over");
			return false;
		}

		// Tower accessible?
		if (self != null && this.isTowerAccessible(self.getId(), tower)) {
			// The selection is cleared before selling, even when the sell then fails.
			setSelectedTower(null);
			if (tower.sell()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sells the currently selected tower.
	 *
	 * @return true if the tower was sold
	 */
	public boolean sellSelectedTower() {
		return sellTower(getSelectedOrHighlightedTower());
	}

	/**
	 * Cancel the last tower action started.
	 *
	 * @param towerId id of tower to cancel
	 * @param position For building, where to find the tower
	 */
	public boolean cancelTowerAction(int towerId, Point position) {
		if (towerId > 0) {
			Tower tower = this.findTower(towerId);
			if (tower == null) {
				// Tower not found by id - try to get a grip on it by the given cell
				Cell cell = this.grid.getCell(position.x, position.y);
				// With an unknown id, the tower on the given cell is cancelled instead, whoever
				// owns it.
				tower = cell != null ? cell.getTower() : null;

				if (cell == null || tower == null) {
					logger.warn("Unable to cancel action: Tower #" + towerId + " does not exist");
					return false;
				}

				// We found a tower anyway
				logger.info("Unable to cancel action for non-existing tower #" + towerId + ": Falling back to " + tower + " at " + cell + " (over-action?!)");
			}

			return tower.cancelAction();
		} else {
			if (position != null) {
				Cell cell = this.grid.getCell(position.x, position.y);
				if (cell == null) {
					logger.warn("Unable to cancel action: There is no Cell at " + position);
					return false;
				}

				// Without an id, only a tower owned by the local player can be cancelled through
				// its position.
				Tower tower = cell.getTower();
				if (tower == null) {
					logger.warn("Unable to cancel action: There is no Tower at " + cell);
					return false;
				} else if (tower.getOwnerId() != self.getId()) {
					logger.warn("Unable to cancel action: Tower at " + cell + " is not owned by the player");
					return false;
				}

				return tower.cancelAction();
			} else {
				logger.warn("Unable to cancel action: Tower id AND position are empty");
			}
		}
		return false;
	}

	/**
	 * Changes the strategy of a tower.
	 *
	 * @return true if the the strategy was changed
	 */
	public boolean changeSelectedTowerStrategy(Strategies strategy) {
		Tower tower = this.getSelectedOrHighlightedTower();
		if (tower == null) {
			return false;
		}
		// The lock and disabled states are carried over unchanged, so only the strategy changes.
		return this.changeSelectedTowerStrategy(strategy, tower.getStrategy().isLocked(), tower.isDisabled());
	}

	/**
	 * Change the strategy. Use the boolean values as view settings:
	 * @param strategy
	 * @param locked
	 * @param disabled
	 * @return true if the the strategy was changed
	 */
	public boolean changeSelectedTowerStrategy(Strategies strategy, boolean locked, boolean disabled) {
		Tower tower = this.getSelectedOrHighlightedTower();

		if (tower == null) {
			return false;
		}

		if (this.game.isPaused() || this.isGameOver()) {
			logger.warn("Unable to change strategy of " + tower + " to " + strategy + ": Game is paused or over");
			return false;
		}

		// Tower accessible?
		if (self != null && this.isTowerAccessible(self.getId(), tower)) {
			return tower.changeStrategy(strategy, locked, disabled);
		}

		return false;
	}

	/**
	 * Toggles the lock attribute of the selected tower's strategy.
	 *
	 * @return True, if the strategy was actually changed
	 */
	public boolean toggleLockStrategy() {
		Tower tower = this.getSelectedOrHighlightedTower();
		if (tower == null) {
			return false;
		}
		return this.changeSelectedTowerStrategy(tower.getStrategy().getType(), !tower.getStrategy().isLocked(), tower.isDisabled());
	}

	/**
	 * Toggle disabled status.
	 *
	 * @return
	 */
	public boolean toggleDisabled() {
		Tower tower = this.getSelectedOrHighlightedTower();
		if (tower == null) {
			return false;
		}
		return this.changeSelectedTowerStrategy(tower.getStrategy().getType(), tower.getStrategy().isLocked(), !tower.isDisabled());
	}

	// Game Over
	public void setGameOver(long roundId) {
		// The flip from false to true happens under integrityLock, so only the first caller runs
		// the steps below.
		synchronized (integrityLock) {
			if (this.gameOver) {
				return; // already set
			}
			this.gameOver = true;
			// The flag is part of toString(), which keys the lives hash: hash again.
			setLives(this.lives);
		}

		if (this instanceof PlayerContext) {
			logger.info("PlayerContext is dead");
		} else {
			logger.info(this + " is dead");
		}

		// The round is recorded before the game is told, so onContextGameOver can read it.
		this.gameOverRoundId = roundId;
		this.game.onContextGameOver(this);

		// Prevent players from focusing on their non-existing towers after death
		setSelectedTower(null);
		// The selection and highlight are cleared so a dead context keeps no tower focus.
		this.grid.clearHighlight();

		// Reset all playerinputs on all towers
		for (Tower t : towers) {
			// The towers list is iterated here without the towers lock.
			t.onContextGameOver();
		}
	}

	// Events
	public void onSelectionChanged() {
		game.onSelectionChanged();
	}

	protected void fireLivesChangedEvent() {
		for (ContextListener cl : listeners) {
			cl.onContextLivesChanged(this);
		}
	}

	/**
	 * Fires a event into all listeners.
	 */
	public void fireIncomeChangedEvent() {
		for (ContextListener cl : listeners) {
			cl.onContextIncomeChanged(this);
		}
	}

	/**
	 * Fires a event into all listeners.
	 */
	public void fireCreditsChangedEvent() {
		for (ContextListener cl : listeners) {
			cl.onContextCreditsChanged(this);
		}
	}

	protected void firePausedEvent(boolean paused) {
		for (ContextListener cl : listeners) {
			cl.onContextPaused(this, paused);
		}
	}

	/**
	 * Get the winner flag for this context.
	 *
	 * @return
	 */
	public boolean isWinner() {
		return winner;
	}

	public void setWinner(boolean winner) {
		this.winner = winner;
	}

	/**
	 * Find tower by id
	 *
	 * @param id
	 * @return
	 */
	public Tower findTower(int id) {
		synchronized (towers) {
			for (Tower t : towers) {
				if (t.getId() == id) {
					return t;
				}
			}
		}
		return null;
	}

	public void addTower(Tower t) {
		synchronized (towers) {
			towers.add(t);
		}
	}

	/**
	 * Totally remove a tower.
	 *
	 * @param tower
	 */
	public void removeTower(Tower tower) {
		if (tower == this.selectedTower) {
			setSelectedTower(null);
		}

		Cell cell = tower.getCell();
		if (cell != null) {
			cell.setTower(null);
		}

		// Totally remove the tower
		towers.remove(tower);
	}

	/**
	 * Syncs a tower to the bottom of the list, respective to draw order.
	 *
	 * @param tower
	 */
	public void syncTower(Tower tower) {
		synchronized (towers) {
			// Removing and re-adding moves the tower to the end, so it is painted after the
			// others.
			towers.remove(tower);
			towers.add(tower);
		}
	}

	public void setTowers(List<Tower> towers) {
		synchronized (this.towers) {
			this.towers.clear();
			this.towers.addAll(towers);
		}
	}

	/**
	 * Get Tower[].
	 *
	 * @return
	 */
	public Tower[] getTowers() {
		// Returns a snapshot, so callers can loop while towers are added or removed.
		return towers.toArray(new Tower[towers.size()]);
	}

	/**
	 * Get tower worth, including the prices of all previous levels.
	 */
	public long getTowersWorth() {
		long worth = 0;
		synchronized (towers) {
			for (Tower t : towers) {
				Towers it = t.getType();
				// This walks the upgrade chain, so a level-3 tower adds the prices of levels 3, 2
				// and 1.
				do {
					worth += it.getPrice();
					it = it.getPrevious();
				} while (it != null);
			}
		}
		return worth;
	}

	/**
	 * Get the gross sell value, including the sell prices of all previous levels.
	 */
	public long getTowersGrossSellWorth() {
		long worth = 0;
		synchronized (towers) {
			for (Tower t : towers) {
				Towers it = t.getType();
				do {
					worth += it.getSellPrice();
					it = it.getPrevious();
				} while (it != null);
			}
		}
		return worth;
	}

	/**
	 * Get the net sell value, using only the sell price of each tower's current level.
	 */
	public long getTowersNetSellWorth() {
		long worth = 0;
		synchronized (towers) {
			for (Tower t : towers) {
				// Only the current level's sell price is counted, unlike the gross sum above.
				worth += t.getType().getSellPrice();
			}
		}
		return worth;
	}

	/**
	 * Add a new creep
	 *
	 * @param creep
	 * @return the position into the list
	 */
	public int addCreep(Creep creep) {
		synchronized (creeps) {
			// Duplicates are detected with equals. The returned index is the new tail position.
			if (!creeps.contains(creep)) {
				int pos = creeps.size();
				creeps.add(creep);
				return pos;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Removes a creep from the list of active enemies (creeps)
	 *
	 * @param creep
	 * @return the old index (if found) or negative number
	 */
	public int removeCreep(Creep creep) {
		synchronized (creeps) {
			int pos;
			if ((pos = creeps.indexOf(creep)) >= 0) {
				creeps.remove(creep);
				return pos;
			}
			return -1;
		}
	}

	public Creep[] getCreepsCopy() {
		Creep[] creeps;
		synchronized (this.creeps) {
			// The snapshot is taken under the creeps lock, so update and cleanup can loop over it
			// while the list changes.
			creeps = this.creeps.toArray(new Creep[0]);
		}
		return creeps;
	}

	public int getLives() {
		return lives;
	}

	public void setLives(int lives) {
		synchronized (integrityLock) {
			this.lives = lives;
			// The hash is keyed by toString(), which includes the index, every player's id and
			// name, and the game-over flag. Whatever changes one of those (setLocation,
			// setGameOver) runs setLives again, or checkIntegrity fails.
			this.lives_hash = hashValue(this.lives);
		}
	}

	public ContextLocations getLocation() {
		return location;
	}

	/**
	 * Set the grid object.
	 *
	 * @param grid
	 */
	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	/**
	 * @return the grid
	 */
	public Grid getGrid() {
		return grid;
	}

	public Context findContextByPlayerId(int playerId) {
		return this.game.getContextByPlayerId(playerId);
	}

	public void addListener(ContextListener listener) {
		listeners.add(listener);
	}

	public void removeContextListener(ContextListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Replace the uplink.
	 *
	 * @param uplink
	 */
	public void setUplink(Uplink uplink) {
		this.uplink = uplink;
	}

	/**
	 * Get the uplink.
	 *
	 * @return
	 */
	public Uplink getUplink() {
		return uplink;
	}

	public List<Player> getPlayers() {
		synchronized (players) {
			// Returns a copy, so callers cannot change the context's player list.
			return new ArrayList<>(players);
		}
	}

	public int getNumPlayers() {
		synchronized (players) {
			return players.size();
		}
	}

	public int getNumConnectedPlayers() {
		int n = 0;
		synchronized (players) {
			for (Player p : players) {
				if (p.isConnected()) {
					n++;
				}
			}
		}
		return n;
	}

	public Player getPlayer(int clientId) {
		synchronized (players) {
			for (Player p : players) {
				if (p.getId() == clientId) {
					return p;
				}
			}
		}
		return null;
	}

	public Player getPlayerByName(String name) {
		synchronized (players) {
			for (Player p : players) {
				if (p.getName().equalsIgnoreCase(name)) {
					return p;
				}
			}
		}
		return null;
	}

	public Player getSelf() {
		return self;
	}

	/**
	 * Checks if a player is present into this Context.
	 *
	 * @param playerId
	 * @return
	 */
	public boolean containsPlayerId(Integer playerId) {
		for (Player p : players) {
			if (p.getId() == playerId) {
				return true;
			}
		}
		return false;
	}

	public boolean containsPlayerName(String playerName) {
		for (Player p : players) {
			if (p.getName().equalsIgnoreCase(playerName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks integrity of the lives value and exits on mismatch
	 */
	public boolean checkIntegrity() {
		// A context without the local player is never checked, so this returns true straight away.
		if (self == null) {
			return true;
		}

		boolean intact = true;
		synchronized (integrityLock) {
			// The hash is read under integrityLock, the same lock setLives holds, so a check never
			// sees a new lives value next to an old hash.
			if (!this.checkValue(this.lives, this.lives_hash)) {
				intact = false;
			}
		}

		if (!intact) {
			System.out.println("ERROR: INTEGRITY MISMATCH");

			// trigger the logout
			new ExitGameNotification(game.getRoundId(), "integrity").send();
			try {
				// The sleep gives the exit notification time to be sent before System.exit ends
				// the process. The method only returns, and always returns true, when the values
				// match.
				Thread.sleep(2500);
			} catch (Exception exception) {
				// left blank
			}

			// The process exits on a mismatch.
			System.exit(0);
		}

		return intact;
	}

	public void setMap(MapModel map) {
		this.map = map;
	}

	public MapModel getMap() {
		return map;
	}

	public Rectangle getBounds() {
		return this.bounds;
	}

	public Towers getTowerToBuild() {
		return towerToBuild;
	}

	public void setTowerToBuild(Towers towerToBuild) {
		this.towerToBuild = towerToBuild;
	}

	/**
	 * Get the currently selected tower.
	 *
	 * @return
	 */
	public Tower getSelectedTower() {
		return selectedTower;
	}

	/**
	 * Set the selected tower.
	 *
	 * @param selectedTower
	 */
	public void setSelectedTower(Tower selectedTower) {
		Tower selTower = this.selectedTower;
		// Setting the same tower again does nothing, so the sound and callback do not repeat.
		if (selectedTower == selTower) {
			return;
		}

		if (selTower != null) {
			selTower.setSelected(false);
		}
		if (selectedTower != null) {
			selectedTower.setSelected(true);
			UISounds.SELECT.play();
		}

		// The timestamp and game callback are applied only when the selection actually changed.
		if (selectedTower != this.selectedTower) {
			// Only change if not identical to former
			this.selectedTower = selectedTower;
			this.selectedTowerTime = TimerUtil.reliableMs();

			// Callback
			this.game.onSelectionChanged();
		}
	}

	public Strategies getSelectedStrategy() {
		return selectedStrategy;
	}

	public void setSelectedStrategy(Strategies strategy) {
		selectedStrategy = strategy;
	}

	public long getSelectedTowerTime() {
		return selectedTowerTime;
	}

	public Cell getHighlightedCell() {
		return this.grid.getHighlightedCell();
	}

	public Tower getSelectedOrHighlightedTower() {
		Tower tower = this.getSelectedTower();
		// With hovered shortcuts on, a tower under the highlighted cell works like a selected one.
		if (tower == null && commonClient.getConfig().isHoveredShortcuts()) {
			Cell hcell = this.getHighlightedCell();
			tower = (hcell != null ? hcell.getTower() : null);
		}
		return tower;
	}

	public Game getGame() {
		return game;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	public boolean isActive() {
		return this.game.hasStarted() && !this.isGameOver() && this.getSelf() != null;
	}

	public long getGameOverRoundId() {
		return this.gameOverRoundId;
	}

	/**
	 * Display the sound on/off icon for X ticks
	 */
	public void displaySoundIcon() {
		// This counts update ticks. update decrements it once per round.
		soundIconTimer = soundIconDelay;
	}

	/**
	 * Display a highlighted position sent by the given player Id.
	 *
	 * @param playerId
	 * @param position
	 */
	public void displayNudge(int playerId, Point position) {
		// Get the relative position
		Path.translatePoint(position, this.location, (this.map.getWidth() * 20) + 1, (this.map.getHeight() * 20) + 1);

		// The position is translated into this context's orientation first. The extra 1 px matches
		// the grid's display size.
		nudgePosition = position;
		// This counts paint calls, not time.
		nudgeCounter = 40;

		UISounds.NUDGE.play();

		for (Player p : players) {
			if (p.getId() == playerId) {
				// Display message on who is sending a nudge
				ChatMessage scm = new ChatMessage(p.getName(), Translator.__("%nameAlwaysFirst% highlighted a position!", "nameAlwaysFirst", "").trim(), true);
				this.game.onUplinkMessage(scm);
			}
		}
	}

	private void drawNudge(Graphics2D g, GraphicsQualities quality) {
		// The counter goes down on every paint. displayNudge sets it to 40, so the nudge lasts 40
		// frames. The cross is drawn only in the first 4 frames, while counter + 1 is 37 or more.
		nudgeCounter--;
		if (nudgeCounter >= 0) {
			Color c = g.getColor();
			Stroke s = g.getStroke();

			g.setColor(Color.CYAN);
			g.setStroke(new BasicStroke(1f));

			// Paint a cyan cross through Nudge position
			if (nudgeCounter + 1 >= 37) {
				g.drawLine(0, nudgePosition.y, (int) this.getBounds().getWidth(), nudgePosition.y);
				g.drawLine(nudgePosition.x, 0, nudgePosition.x, (int) this.getBounds().getHeight());
			}

			// Paint nudge animation
			nudgeAni.draw(g, nudgePosition.x - nudgeAni.getHalfFrameWidth(), nudgePosition.y - nudgeAni.getHalfFrameHeight());
			// nudgeAni is a shared static, so the frame advances once per paint of any context
			// that is showing a nudge.
			nudgeAni.nextFrame();

			g.setColor(c);
			g.setStroke(s);
		}
	}

	public void resetSandbox() {
		if (this.game.getMode() != Modes.SANDBOX) {
			logger.warn(this + " cannot be resetted if not in SANDBOX mode");
			return;
		}

		Creep[] creeps = this.getCreepsCopy();
		for (Creep c : creeps) {
			c.kill(null);
		}
		// A sandbox reset kills every creep, restores 20 lives and resets all players to the
		// sandbox start credits.
		setLives(20);

		// Set credits
		for (Player p : this.getPlayers()) {
			if (p != null) {
				p.setCredits(Modes.SANDBOX.getStartCredits(), "Sandbox reset");
			}
		}
	}

	/**
	 * Compares current value and assigned hash with each other
	 *
	 * @param value
	 * @param hash
	 * @return
	 */
	private boolean checkValue(long value, String hash) {
		return this.hashValue(value).equals(hash);
	}

	/**
	 * Hash a value
	 *
	 * @param n
	 * @return
	 */
	private String hashValue(long n) {
		// The string form of the value is hashed together with toString(), so the same lives count
		// hashes differently in each context and for each game-over state.
		return Checksum.md5("" + n, this.toString());
	}

	protected void cleanUp() {
		bgAnimations.clear();
		animations.clear();
		creeps.clear();
		towers.clear();
		grid.cleanUp();
		// A running wave thread is interrupted so it does not keep sending creeps into a context
		// that has been cleared.
		if (waveThread != null && waveThread.isAlive()) {
			waveThread.interrupt();
		}
	}

	@Override
	public String toString() {
		List<Player> ps = this.getPlayers();
		String names = "";
		for (Player p : ps) {
			if (!names.isEmpty()) {
				names += ", ";
			}
			names += p.getId() + "/" + p.getName();
		}
		// hashValue depends on this text, so changing the format changes every lives hash.
		return "Context" + this.index + "(" + names + (gameOver ? "; game over" : "") + ")";
	}

}
