/*
 * Drives one client-side game session from its construction out of lobby players and a map to its
 * teardown. The constructor assigns players to contexts according to the map size and, for some
 * players, moves their own context to a preferred screen position. Server messages, or messages
 * read back from a replay, arrive through onUplinkMessage. Sync updates there raise serverRoundId,
 * and in-game messages wait in a queue. Each tick of the shared tick thread runs update, and
 * sometimes one extra update, while roundId is behind serverRoundId, and then renders. The game
 * stops through stop, which is called when every context is game over, when a replay ends or when
 * the uplink shuts down.
 */
package com.welvemex.client.game;

import com.weldelor.components.JNLPAwareFileChooser;
import com.weldelor.util.TimerUtil;
import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.weldelor.util.tickthread.TickReceiver;
import com.weldelor.util.tickthread.TickThread;
import com.welvemex.client.CommonClient;
import com.welvemex.client.game.creeps.CreepFactory;
import com.welvemex.client.game.towers.PointFactory;
import com.welvemex.client.game.towers.ProjectileFactory;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.client.game.towers.TowerFactory;
import com.welvemex.client.themes.UISounds;
import com.welvemex.client.ui.game.GameScreen;
import com.welvemex.client.ui.lobby.LobbyPlayer;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.client.uplink.UplinkListener;
import com.welvemex.common.GameConfig;
import com.welvemex.common.GameInfo;
import com.welvemex.common.Measurer;
import com.welvemex.common.constants.Config;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.MapSizes;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.server.AchievementUnlockedNotification;
import com.welvemex.common.protocol.server.BetNotification;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.ClientLogoutNotification;
import com.welvemex.common.protocol.server.ClientQuitNotification;
import com.welvemex.common.protocol.server.FriendOnlineNotification;
import com.welvemex.common.protocol.server.GameInfoNotification;
import com.welvemex.common.protocol.server.GameSavedNotification;
import com.welvemex.common.protocol.server.IngameMessage;
import com.welvemex.common.protocol.server.NudgedNotification;
import com.welvemex.common.protocol.server.PausedNotification;
import com.welvemex.common.protocol.server.PrivateChatMessage;
import com.welvemex.common.protocol.server.ServerMessage;
import com.welvemex.common.protocol.server.SurvivorHighscoreNotification;
import com.welvemex.common.protocol.server.SyncUpdate;
import com.welvemex.common.protocol.server.UpdateFriendNotification;
import com.welvemex.common.protocol.server.UpdateIgnoreNotification;
import com.welvemex.common.protocol.server.UpdatePlayerNotification;
import com.welvemex.common.replay.ReplayPlayer;
import com.welvemex.common.replay.ReplayReader;
import com.welvemex.common.replay.ReplayWriter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.TrayIcon;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Game implements UplinkListener, Config, TickReceiver {
	private static Logger logger = Logger.getLogger(Game.class.getName());
	private static CommonClient commonClient = CommonClient.getInstance();
	/**
	 * Static handle on the game in progress. The constructor sets it and stop clears it, so it is
	 * null between games.
	 */
	private static Game runningInstance = null;
	
	public static Game getRunningInstance() {
		return runningInstance;
	}
	
	private GameScreen screen;
	
	private GameInfo info;
	
	private PlayerContext playerContext = null;
	/**
	 * Holds lobby player names at the same slot index as the players array passed to the
	 * constructor, and null for empty slots.
	 */
	private String playersOrder[] = {null, null, null, null};
	/**
	 * The lookup methods lock this list while they search it. getContexts hands out a copy, so
	 * callers never iterate the live list.
	 */
	private final ArrayList<Context> contexts = new ArrayList<Context>();

	private MapModel map;
	
	private Modes mode = null;
	private GameConfig config = null;
	
	/**
	 * Counts the updates this client has run. It only advances while it is below serverRoundId.
	 */
	private long roundId = 0;
	private long incomeRoundId = 0; // The rounds where income was generated last
	/**
	 * Raised by the advance of each SyncUpdate. The gap between it and roundId is how far the
	 * local simulation lags behind the server.
	 */
	private long serverRoundId = 0; // Last possible roundId from the Server
	/**
	 * Starts at 0, so the first 20-tick boundary after the start countdown takes it to -1 and
	 * fires income round 1. After that it is reset to 15, giving one income round every 15 × 20 =
	 * 300 updates.
	 */
	private int incomeCounter = 0;
	private int incomeRound = 0;
	
	private boolean paused = false;
	private boolean pausable = true;
	private boolean unpausable = false; // Whether the current player pause can be canceled
	private boolean spectating = false;

	private boolean asynchronous = false;
	private boolean gameOver;
	
	/**
	 * Counts down once every 20 updates, so a value of 15 gives a 300-update countdown. hasStarted
	 * turns true at 0 or below, and the counter keeps falling after that.
	 */
	private int startCounter = 15;

	/**
	 * Filled from the uplink thread and drained by update, which is why a concurrent queue is used
	 * here.
	 */
	private final Queue<IngameMessage> messageQueue = new ConcurrentLinkedQueue<IngameMessage>();
	
	private GraphicsQualities graphicsQuality = null;
	
	private TickThread tickThread = null;
	
	private long seed;
	/**
	 * Created from seed in the constructor. Clients that use the same seed draw the same sequence
	 * from nextRand.
	 */
	private Random random = null;
	private ReplayReader replayReader = null;
	private Measurer measurer = new Measurer();

	private boolean debug = false;

	private boolean reconnecting = false;
	private boolean failPaused = false;
	
	private long startTime = -1;
	private long endTime = -1;
	
	/**
	 * Counts skipped renders in a row. Once it passes 10, onTick forces a render even though a
	 * skip was requested.
	 */
	private int frameSkips = 0;

	private boolean saved = false;
	
	/**
	 * An in-memory buffer that the replay writer fills during play. stop offers its bytes to the
	 * user as a file.
	 */
	private ByteArrayOutputStream replayOutput = null;
	private ReplayWriter replayWriter = null;
	
	/**
	 * The number of extra catch-up updates still allowed, at most one per tick. onTick sets it
	 * from the current lag.
	 */
	private int accelTicks = 0;
	
	public boolean isDebugEnabled() {
		return debug;
	}
	
	public boolean toggleDebug() {
		debug = !debug;
		return debug;
	}
	
	public boolean isReconnecting() {
		return reconnecting;
	}
	
	public boolean isReplay() {
		// Replay mode depends only on whether a replay reader was passed to the constructor.
		return (replayReader != null);
	}
	
	public boolean isLive() {
		return !isReplay();
	}
	
	/**
	 * Returns the GameInfo object
	 */
	public GameInfo getInfo() {
		return info;
	}
	
	/**
	 * Returns the seed used to initialize the pseudo random number generator
	 */
	public long getRandomSeed() {
		return seed;
	}
	
	/**
	 * Returns a list of Contexts
	 */
	public List<Context> getContexts() {
		return new ArrayList<Context>(contexts);
	}
	
	/**
	 * Returns the number of Contexts that have at least 1 player assigned to them
	 */
	public int getNumUsedContexts() {
		int n = 0;
		for(Context c : contexts) {
			if(c.getNumPlayers() > 0) n++;
		}
		return n;
	}
	
	/**
	 * Returns the Context that the given player is on.
	 * Returns null if the player was not found.
	 */
	public Context getContextByPlayerId(int playerId) {
		synchronized(contexts) {
			for(Context gc : contexts) {
				if (gc.containsPlayerId(playerId))
					return gc;
			}
		}
		return null;
}
	
	/**
	 * Returns the Context with the given index.
	 * Returns null if no context with the given index was found.
	 */
	public Context getContextByIndex(int contextIndex) {
		synchronized(contexts) {
			for(Context gc : contexts) {
				if(gc.getIndex() == contextIndex) return gc;
			}
		}
		return null;
	}
	
	/**
	 * Returns the Context located at the given ContextLocations location.
	 * Returns null if no Context at the given location was found.
	 */
	public Context getContextAt(ContextLocations loc) {
		synchronized(contexts) {
			for(Context gc : contexts) {
				if(gc.getLocation() == loc) return gc;
			}
		}
		return null;
	}
	
	/**
	 * Searches all contexts for the given playerId.
	 * Can return null.
	 */
	public Player getPlayer(int playerId) {
		synchronized(contexts) {
			for(Context gc : contexts) {
				Player p = gc.getPlayer(playerId);
				if(p != null) return p;
			}
		}
		return null;
	}
	
	/**
	 * Searches all contexts for a player with the given name.
	 * Can return null.
	 */
	public Player getPlayerByName(String name) {
		synchronized(contexts) {
			for(Context gc : contexts) {
				Player p = gc.getPlayerByName(name);
				if(p != null) return p;
			}
		}
		return null;		
	}

	/**
	 * Returns a random number using the given max number
	 */
	public int nextRand(int n) {
		// Random.nextInt requires n > 0 and returns a value from 0 to n-1. The lock keeps the
		// shared sequence consistent when several threads draw from it.
		synchronized(random) {
			return random.nextInt(n);
		}
	}
	
	/**
	 * Returns the PlayerContext associated with this client
	 */
	public PlayerContext getPlayerContext() {
		return playerContext;
	}
	
	/**
	 * Returns all queued messages
	 */
	public IngameMessage[] getQueuedMessages() {
		synchronized(messageQueue) {
			// Returns a snapshot of the queue. update walks this copy and removes processed
			// entries from the live queue, so removing them does not disturb the loop.
			return messageQueue.toArray(new IngameMessage[0]);
		}
	}

	/**
	 * Removes a message from the queue
	 */
	public void discardQueuedMessage(IngameMessage m) {
		messageQueue.remove(m);
	}
	
	/**
	 * Returns the total number of players
	 */
	public int getNumPlayers() {
		int nPlayers = 0;
		for(Context context : contexts) {
			nPlayers += context.getNumPlayers();
		}
		return nPlayers;
	}
	
	/**
	 * Returns the mode
	 */
	public Modes getMode() {
		return mode;
	}
	
	/**
	 * Returns the GameConfig
	 */
	public GameConfig getConfig() {
		return this.config;
	}
	
	/**
	 * Returns true if this game mode is Survivor
	 */
	public boolean isSurvivor() {
		return (mode.isSurvivor());
	}
	
	/**
	 * Notifies UI elements that the selection changed
	 */
	public void onSelectionChanged() {
		screen.getSidebar().onSelectionChanged();
	}
	
	/**
	 * Marks a single Context as "game over"
	 */
	public void onContextGameOver(Context context) {
		// The game view is told first. Only the client's own context reports to the server, and
		// the sidebar is updated last.
		screen.getGameView().onContextGameOver(context);
		
		if(this.playerContext != null && context == this.playerContext) {
			// Notify the server that the playing client has finished
			CommonClient.getInstance().onFinishPlaying();
		}
		
		screen.getSidebar().onContextGameOver(context);
	}
	
	/**
	 * Creates a new Game object
	 */
	public Game(LobbyPlayer[] players, MapModel map, GameScreen screen, GameInfo info, long seed, GameConfig config, ReplayReader replayReader) {
		logger.info("Initializing...");
		// Registers this instance before any context is created. stop resets the field to null.
		Game.runningInstance = this;
		this.map = map;
		this.screen = screen;
		this.info = info;
		// A null config falls back to the mode's default config.
		this.config = (config == null) ? info.getMode().getDefaultGameConfig() : config;
		// Reassigns the parameter so that every Player built below gets the resolved config and
		// never a null one.
		config = this.config; // the players below read the config, never null from here
		this.mode = info.getMode();
		this.pausable = info.isPausable();
		
		// Init randomizer
		this.seed = seed;
		this.random = new Random(this.seed);

		// Replay reader (can be null)
		this.replayReader = replayReader;

		// Record start-time
		this.startTime = TimerUtil.systemMs() / 1000;
		
		// Get player & opponent objects
		List<ReplayPlayer> orderedPlayers = new LinkedList<ReplayPlayer>();
		int nPlayers = 0;
		// Null entries are kept in orderedPlayers so replay positions match lobby slots, while
		// nPlayers counts only the occupied slots.
		for(int i=0;i<players.length;i++) {
			LobbyPlayer p = players[i];
			if(p != null) {
				playersOrder[i] = p.getName();
				orderedPlayers.add(new ReplayPlayer(p.getId(), p.getName(), p.getLanguage(), p.getCountry(), p.getPoints(), p.getSkill()));
				nPlayers += 1;
			} else {
				orderedPlayers.add(null);
			}
		}
		
		
		// Create correct amount of contexts
		MapSizes mapSize = this.map.getSize();
		// 16x32 and 32x16 maps get 2 contexts. A lone player or a 32x32 map gets 1 context, and
		// every other case gets 4. For example, three players on a 16x16 map give 4 contexts.
		int nContexts = 4;

		if (mapSize.equals(MapSizes.S16x32) || mapSize.equals(MapSizes.S32x16)) {
			// 2 contexts, 2 players on each
			nContexts = 2;
		} else if(nPlayers == 1 || mapSize.equals(MapSizes.S32x32)) {
			nContexts = 1;
		}
		
		logger.info("Creating " + nContexts + " contexts for " + nPlayers + " players " + mode + " on " + map + " (" + mapSize + ")...");
		
		
		// Slot-to-context mapping: on 16x16, context i takes slot i. On 16x32, context 0 takes
		// slots 0 and 3 and context 1 takes slots 1 and 2. On 32x16, the split is slots 0,1 and
		// slots 2,3. On 32x32, every occupied slot shares the single context.
		for(int i=0;i<nContexts;i++) {
			ContextLocations loc = ContextLocations.forIndex(i, mapSize);
			List<Player> contextPlayers = new ArrayList<Player>();

			// Add players to context
			
			if (mapSize.equals(MapSizes.S16x16)) {
				if(players[i] != null) contextPlayers.add(new Player(players[i], config));
			} else if (mapSize.equals(MapSizes.S16x32)) {
				if(i == 0) {
					if(players[0] != null) contextPlayers.add(new Player(players[0], config));
					if(players[3] != null) contextPlayers.add(new Player(players[3], config));	
				} else {
					if(players[1] != null) contextPlayers.add(new Player(players[1], config));
					if(players[2] != null) contextPlayers.add(new Player(players[2], config));
				}
			} else if (mapSize.equals(MapSizes.S32x16)) {
				if (i == 0) {
					if(players[0] != null) contextPlayers.add(new Player(players[0], config));
					if(players[1] != null) contextPlayers.add(new Player(players[1], config));
				} else {
					if(players[2] != null) contextPlayers.add(new Player(players[2], config));
					if(players[3] != null) contextPlayers.add(new Player(players[3], config));
				}
			} else if (mapSize.equals(MapSizes.S32x32)) {
				for(LobbyPlayer lplayer : players) {
					if(lplayer != null) contextPlayers.add(new Player(lplayer, config));
				}
			}

			boolean isPlayerContext = false;
			for(Player p : contextPlayers) {
				// Only in live games, only the client's own player gets the starting credits here.
				// The starting income is split across the context's players with integer division,
				// so 25 shared by 2 players gives 12 each.
				if(this.isLive() && p.getId() == CommonClient.getInstance().getClientId().intValue()) {
					isPlayerContext = true;

					// Set initial player credits and income
					p.setCredits(config.getStartingCredits(), "Init");
					p.setIncome(config.getStartingIncome() / contextPlayers.size(), "Init");
				}
			}

			Context context = null;

			// A context that holds the client's own player becomes the PlayerContext and the
			// others become opponents. The screen is added as a listener on each of them.
			if(contextPlayers.size() > 0) {
				if(isPlayerContext) {
					// Create PlayerContext
					logger.info("Creating PlayerContext for " + contextPlayers + " at " + loc.name());
					playerContext = new PlayerContext(loc, this.map, this, contextPlayers);
					context = playerContext;
				} else {
					// Create OpponentContext
					logger.info("Creating OpponentContext for " + contextPlayers + " at " + loc.name());
					context = new OpponentContext(loc, this.map, this, contextPlayers);
				}

				// Add context for all players
				for(Player p : contextPlayers) {
					p.setContext(context);
				}

				contexts.add(context);
				context.addListener(screen);
			} else {
				// Empty slots get an EmptyContext only in the 4-context layout. In the 2-context
				// and 1-context layouts, contexts without players are simply left out.
				if (nContexts == 4) {
					context = new EmptyContext(loc, this, this.map);
					logger.info("Creating EmptyContext at " + loc.name());
					contexts.add(context);
				}
			}
		}
		
		// Set center context for 1-player maps
		if(contexts.size() == 1) {
			contexts.get(0).setDrawCentered(true);
		}
		
		// Set spectating
		if(this.playerContext == null) {
			// A client with no own player is a spectator and can never pause.
			this.spectating = true;
			this.pausable = false; // Spectators can't pause
		} else {
			this.spectating = false;
			
			// If we're pro and there's a designated playing position, use that
			if (commonClient.isPro() && !playerContext.isDrawCentered() && this.map.getSize() != MapSizes.S32x32) {
				// The stored preference is 1-based, and 0 means none, so subtracting 1 turns "no
				// preference" into -1. On 16x16 the own context swaps locations with whichever
				// context sits at the preferred spot. On the two-context maps, preferences are
				// grouped into TOPLEFT or BOTTOMRIGHT, and the two contexts swap when the own
				// context is on the other side.
				int positionPreference = commonClient.getConfig().getPlayingPosition()-1;
				// Preference "0" means no preference
				if(positionPreference >= 0) {
					ContextLocations preferedLocation = ContextLocations.forIndex(positionPreference);
					if ( this.map.getSize() == MapSizes.S16x16 ) {
						if(playerContext.getLocation() != preferedLocation) {
							// Switch with the other context
							Context otherContext = getContextAt(preferedLocation);
							otherContext.setLocation(playerContext.getLocation());
							playerContext.setLocation(preferedLocation);
						}
					} else if (
							(this.map.getSize() == MapSizes.S32x16 && positionPreference <= 1 && playerContext.getLocation() != ContextLocations.TOPLEFT) ||
							(this.map.getSize() == MapSizes.S32x16 && positionPreference >= 2 && playerContext.getLocation() != ContextLocations.BOTTOMRIGHT) ||
							(this.map.getSize() == MapSizes.S16x32 && (positionPreference == 0 || positionPreference == 3) && playerContext.getLocation() != ContextLocations.TOPLEFT) ||
							(this.map.getSize() == MapSizes.S16x32 && (positionPreference == 1 || positionPreference == 2) && playerContext.getLocation() != ContextLocations.BOTTOMRIGHT)
					) {
						// Switch with the other context
						Context otherContext = contexts.get(0) == playerContext ? contexts.get(1) : contexts.get(0);
						ContextLocations loc = otherContext.getLocation(); 
						otherContext.setLocation(playerContext.getLocation());
						playerContext.setLocation(loc);
					}
				}
			}
		}
		
		// Initialize contexts once all of them have been created
		for(Context c : contexts) {
			c.initialize();
		}
		
		// Create replay writer
		if(!isReplay() && screen.isRecordReplay() && commonClient.isPro() && this.mode != Modes.SANDBOX) {
			try {
				this.replayOutput = new ByteArrayOutputStream();
				this.replayWriter = new ReplayWriter(this.info, orderedPlayers, seed, this.replayOutput);
			} catch (Exception ex) {
				logger.warn("Unable to create replay writer", ex);
			}
		}
	}
	
	public void start() {
		if (isRunning()) {
			logger.warn(this + " cannot be started: Already running");
			return;
		}
		logger.info(this + " has been started");
		// Ticks begin once the game is registered as a receiver on the client's shared tick
		// thread. isRunning depends only on this field being non-null.
		this.tickThread = commonClient.getTickThread();
		this.tickThread.addReceiver(this);
	}
	
	public int getStartCounter() {
		return this.startCounter;
	}
	
	public void setStartCounter(int startCounter) {
		this.startCounter = startCounter;
	}

	public boolean isRunning() {
		return (this.tickThread != null);
	}
	/**
	 * A graceful stop sends kill counts and waits half a second. A forced stop skips both. Both
	 * paths clear tickThread before cleanup, so late onTick and render calls return early.
	 */
	public void stop(boolean forcefully) {
		if(!isRunning()) {
			logger.warn(this + " cannot be stopped: Not running");
			return;
		}
		this.tickThread.removeReceiver(this);
		this.endTime = TimerUtil.systemMs() / 1000;
		messageQueue.clear();
		
		if(!forcefully) {
			// Send kill counts to the server
			if(this.mode != Modes.SANDBOX) {
				for(Context gc : contexts) {
					for(Player p : gc.getPlayers()) {
						p.sendKillCounts();
					}
				}
			}

			screen.onGracefulStop();
			this.tickThread = null;
			logger.info(this + " terminated gracefully.");
			// Short pause before cleaning up
			try { Thread.sleep(500); } catch(Exception ex) {}
		} else {
			screen.onUngracefulStop();
			this.tickThread = null;
			logger.warn(this + " has been terminated forcefully");
		}
		// onContextGameOver has already informed the server if the own context finished, so the
		// server is informed here only when it has not.
		if(playerContext != null && !playerContext.isGameOver()) {
			// Notify the server that the playing client has finished
			CommonClient.getInstance().onFinishPlaying();
		}
		
		runningInstance = null;

		// Releases the shared factories, the contexts and the map, and then requests garbage
		// collection.
		PointFactory.cleanUp();
		ProjectileFactory.cleanUp();
		CreepFactory.cleanUp();
		TowerFactory.cleanUp();
		for(Context gc : contexts) {
			gc.cleanUp();
		}
		map.cleanUp();
		System.gc();
		
		// Refresh lobby
		LobbyScreen.updateOptions();
		
		// Close replay writer and ask for filename
		if(this.replayWriter != null) {
			try {
				this.replayWriter.close(screen.getGameView().getLastFrame());
				
				if(JNLPAwareFileChooser.saveFile(
					"./replays",
					new String[] {"ctdr"},
					ReplayWriter.buildFilename(this.info),
					this.replayOutput.toByteArray()))
				{
					logger.info("Replay saved");
				} else {
					logger.info("Replay not saved");
				}

				this.replayWriter = null;
				this.replayOutput = null;
			} catch (Exception ex) {
				logger.warn("Failed to close replay writer", ex);
			}
		}
	}
	
	public void onTick(boolean skip) {
		if (!isRunning()) return; // Ignore ticks arriving after the game has stopped
		
		// In a replay, all messages due up to the current roundId are pulled from the reader and
		// fed through onUplinkMessage, which is the same path live messages take. End of file
		// stops the game gracefully, and any other error stops it forcefully.
		if (isReplay()) {
			try {
				ServerMessage m;
				do {
					m = this.replayReader.nextMessage(roundId);
					if(m != null) {
						this.onUplinkMessage(m);
					}
				} while(m != null);
			} catch (EOFException ex) {
				logger.info("Replay has been closed");
				screen.getChatBox().addLine("<i style=\"color:yellow\">" + Translator.__("Replay has finished.") + "</i>");
				stop(false);
				return;
			} catch (Exception ex) {
				logger.warn("Replay reader caught a serious error", ex);
				stop(true);
				return;
			}
		}
		
		// Before the start, the whole lag becomes catch-up budget. Afterwards, catch-up starts
		// only above 20 ticks. For example, serverRoundId 130 and roundId 100 give 30, so this
		// tick runs an extra update on top of the regular one and closes the gap two rounds at a
		// time.
		int ticksAhead = (int)(serverRoundId - roundId);
		if(!hasStarted()) {
			accelTicks = ticksAhead;
		} else if(ticksAhead > 20) {
			logger.info("Game state is " + ticksAhead + " ticks behind: Accelerating...");
			accelTicks = ticksAhead;
		}
		if(accelTicks > 0 && serverRoundId > roundId) {
			accelTicks--;
			
			update();
			roundId++;
		}
		
		if (skip) frameSkips++;
		// A requested skip is honoured unless more than 10 skips in a row have already occurred.
		// In that case the counter resets and this frame is drawn.
		if (!skip || frameSkips > 10) {
			frameSkips = 0;
			skip = false;
		}
		
		// While paused, roundId stays put and frames are still rendered. When no server round is
		// pending, only rendering happens.
		if (serverRoundId > roundId) {
			if(!paused) {
				update();
				roundId++;
			}
			if(!skip) {
				render();
			}
		}
		else {
			if(!skip) {
				render();
			}			
		}
	}

	public long getRoundId() {
		return roundId;
	}
	
	public long getIncomeRoundId() {
		return incomeRoundId;
	}
	
	public long getServerRoundId() {
		return serverRoundId;
	}
	
	/**
	 * Positive when the local simulation is behind the server. It is cast to int.
	 */
	public int getServerTickAdvance() {
		return (int)(serverRoundId-roundId);
	}
	
	public boolean isSaved() {
		return this.saved;
	}
	
	public void onTickException(Exception ex) {
		logger.error(this + " caught a serious error on tick: " + ex.getMessage(), ex);
	}
	
	/**
	 * After the first write failure the writer is closed and dropped. Nothing more is recorded,
	 * and stop no longer offers a replay to save.
	 */
	private void writeReplay(long roundId, ServerMessage m) {
		if(this.replayWriter != null) {
			try {
				this.replayWriter.writeData(roundId, m);
			} catch (Exception ex) {
				logger.warn("Replay writer failed", ex);
				try { this.replayWriter.close(screen.getGameView().getLastFrame()); } catch(Exception ex2) { }
				this.replayWriter = null;
			}
		}		
	}
	
	public void onUplinkMessage(ServerMessage m) {
		if (m instanceof SyncUpdate) {
			// Recorded under the server round before the advance is applied. Adding the advance is
			// what allows onTick to run further updates.
			writeReplay(serverRoundId, m);
			SyncUpdate su = (SyncUpdate)m;
			serverRoundId += su.getAdvance();
		}
		else if (m instanceof IngameMessage) {
			// In-game messages are not applied here. They wait until update reaches their round.
			writeReplay(serverRoundId, m);
			synchronized(messageQueue) {
				messageQueue.add((IngameMessage)m);
			}
		}
		else if (m instanceof GameSavedNotification) {
			writeReplay(serverRoundId, m);
			GameSavedNotification gsn = (GameSavedNotification)m;
			// The key is stored only when the notification refers to this game's id.
			if (gsn.getId() == info.getId().longValue()) {
				logger.info(this + " has been saved (key=" + gsn.getKey() + ")");
				info.setKey(gsn.getKey());
				saved = true;
			}
		}
		else if (m instanceof SurvivorHighscoreNotification) {
			SurvivorHighscoreNotification shn = (SurvivorHighscoreNotification)m;
			Player p = getPlayer(shn.getClientId());
			if (p != null) {
				screen.getChatBox().addSurvivorHighscore(p.getName(), shn.getRankNow(), shn.getRankBest(), this.map.getName(), info.getScenario());
			}
		}
		else if (m instanceof ChatMessage) {
			ChatMessage cm = (ChatMessage)m;
			screen.getChatBox().addMessage(cm);
			// Private chat is also passed to the lobby quietly and is never written to the replay.
			// Public chat is recorded.
			if(cm instanceof PrivateChatMessage) {
				LobbyScreen.getInstance().addQuietChatMessage(cm);
			} else {
				writeReplay(serverRoundId, m);
			}
		}
		else if (m instanceof FriendOnlineNotification) {
			FriendOnlineNotification fon = (FriendOnlineNotification)m;
			screen.getChatBox().addFriendOnline(fon.getName());
		}
		else if (m instanceof AchievementUnlockedNotification) {
			AchievementUnlockedNotification aun = (AchievementUnlockedNotification)m;
			screen.getChatBox().addAchievementUnlock(aun, false);
			
			if (aun.getPlayerName().equalsIgnoreCase(commonClient.getPlayerName())) {
				LobbyScreen.getInstance().addQuietAchievement(aun);
			}
		}
		else if (m instanceof PausedNotification) {
			PausedNotification pm = (PausedNotification)m;

			// Any player's pause notice sets the shared paused flag. Only a pause started by the
			// client's own player makes it unpausable, and only the own context can lose the
			// ability to pause.
			this.paused = pm.isPaused();

			this.unpausable = false;
			
			Context context = getContextByPlayerId(pm.getPlayerId());
			if(context != null) {
				if(context instanceof PlayerContext) {
					if(pm.isPaused() && pm.getPlayerId() == context.getSelf().getId()) {
						this.unpausable = true; 
					}
					if(pm.isPauseDisabled()) {
						this.pausable = false;
					}
				}

				context.onPaused(pm.isPaused(), pm.getMaxPauseMs());
			} else {
				logger.warn("Got a PausedMessage for player " + pm.getPlayerId() + " but there is no context");
			}
		}
		else if (m instanceof NudgedNotification) {
			NudgedNotification nm = (NudgedNotification)m;
			// Nudges are shown, and recorded, only when this client has its own context.
			if (playerContext != null) {
				playerContext.displayNudge(nm.getPlayerId(), nm.getPosition());
				writeReplay(serverRoundId, m);
			}
		}
		else if (m instanceof BetNotification) {
			writeReplay(serverRoundId, m);
			BetNotification bn = (BetNotification)m;
			// A placed bet is announced and raises the bet count shown for the chosen player. A
			// settled bet is shown only to the client who placed it.
			if(bn.isBet()) {
				screen.getChatBox().addMessage("Server", Translator.__("<b>%name%</b> has bet on <b>%player%</b> to win this game.", "name", bn.getName(), "player", bn.getPlayerName()), false, false);
				// Increase number of bets for display
				Player p = this.getPlayerByName(bn.getPlayerName());
				if(p != null) {
					p.incrementBets();
				}
			} else {
				if(CommonClient.getInstance().getPlayerName().equals(bn.getName())) {
					if(bn.isWin()) {
						screen.getChatBox().addMessage("Server", Translator.__("Congratulations, you won your bet! (%points% XP)", "points", "+"+bn.getPoints()), false, false);
					} else {
						screen.getChatBox().addMessage("Server", Translator.__("Sorry, you lost your bet. Better luck next time! (%points% XP)", "points", "-"+bn.getPoints()), false, false);
					}
				}
			}
		}
		else if (m instanceof ClientQuitNotification) {
			writeReplay(serverRoundId, m);
			ClientQuitNotification cqn = (ClientQuitNotification)m;
			logger.info("Player quit: " + cqn.getPlayerId() + "/" + cqn.getPlayerName());
			// Stops at the first context that contains the player, since a player belongs to one
			// context.
			for(Context c : contexts) {
				if(c == null) continue;
				Player p = c.getPlayer(cqn.getPlayerId());
				if(p != null) {
					logger.info("Marking " + p + " in " + this + " as disconnected at round " + this.roundId);
					p.setConnected(false);
					break;
				}
			}
			screen.getChatBox().addLeave(cqn.getPlayerName());
		}
		else if(m instanceof UpdatePlayerNotification) {
			LobbyScreen.getInstance().onUplinkMessage(m);
		}
		else if(m instanceof ClientLogoutNotification) {
			LobbyScreen.getInstance().onUplinkMessage(m);
		}
		else if(m instanceof UpdateFriendNotification) {
			LobbyScreen.getInstance().onUplinkMessage(m);
		}
		else if(m instanceof UpdateIgnoreNotification) {
			LobbyScreen.getInstance().onUplinkMessage(m);
		}
		else if(m instanceof GameInfoNotification) {
			LobbyScreen.getInstance().onUplinkMessage(m);
		}
		else {
			logger.warn("Unable to handle message: " + m);
		}
	}
	
	public void onUplinkFailed() {
		// Repeated failures are ignored while a reconnect is pending. failPaused records whether
		// this method caused the pause, so that onUplinkReconnected lifts only that pause and
		// never one already set by a player.
		if(reconnecting) return;
		reconnecting = true;
		CommonClient.getInstance().displayTrayMessage(Translator.__("Connection problem"), null, TrayIcon.MessageType.WARNING);
		// The lobby's games and players went with the connection
		LobbyScreen.getInstance().onUplinkFailed();
		if(!paused) {
			paused = true;
			failPaused = true;
		} else {
			failPaused = false;
		}
	}
	
	public void onUplinkReconnected() {
		if(!reconnecting) return;
		reconnecting = false;
		if(failPaused) {
			paused = false;
		}
	}
	
	public void onUplinkShutdown() {
		// A forced stop. It skips kill counts and the graceful delay.
		stop(true);
		reconnecting = false;
	}
	
	private void onNewRound() {
		logger.info("New income round: " + this.incomeRound);

		// Income is handed out only while the client's own context is still playing, so spectators
		// hand out none. The screen is told about the new round either way.
		if(playerContext != null && !playerContext.isGameOver()) {
			// Receive income for all players
			for(Context gc : contexts) {
				if(gc.isGameOver()) continue;
				updateIntegrity(gc);
				gc.onNewRound(this.incomeRound);
			}
		}
		
		screen.onNewRound(this.incomeRound);
	}
	
	// Integrity updates are disabled
	private void updateIntegrity(Context context) {
	}
	
	public int getIncomeRound() {
		return this.incomeRound;
	}

	public int getIncomeCounter() {
		return this.incomeCounter;
	}

	
	public MapModel getMap() {
		return this.map;
	}
	
	public void setMap(MapModel map) {
		this.map = map;
	}

	/**
	 * Counts the contexts that are not game over, not individual players.
	 */
	public int getNumAlivePlayers() {
		int alive = 0;
		for(Context c : contexts) {
			if(!c.isGameOver()) alive++;
		}
		return alive;
	}
	
	public boolean isPaused() {
		return this.paused;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isPausable() {
		return this.pausable;
	}
	
	public boolean isUnpausable() {
		return this.unpausable;
	}
	
	public boolean isSpectating() {
		return this.spectating;
	}
	
	public void setSpectating(boolean spectating) {
		this.spectating = spectating;
	}
	
	public boolean hasStarted() {
		return (startCounter <= 0);
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getEndTime() {
		return this.endTime;
	}
	
	/**
	 * Given in whole seconds. It stays -1 until stop has recorded the end time.
	 */
	public int getDuration() {
		if(endTime > 0) {
			return (int)(endTime - startTime);
		}
		return -1;
	}
	
	public boolean isGameOver() {
		return this.gameOver;
	}
	
	public boolean isAsynchronous() {
		return this.asynchronous;
	}
	
	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	/**
	 * Each entry holds a start time and a duration in milliseconds. Entries older than one second
	 * are dropped, so the list size equals the updates in the last second.
	 */
	private final LinkedList<long[]> updateTimes = new LinkedList<long[]>();
	public int getUpdatesPerSecond() {
		return updateTimes.size();
	}
	/**
	 * With no samples this is 0f/0f, which gives NaN.
	 */
	public float getAverageUpdateTime() {
		long[][] ut = updateTimes.toArray(new long[0][0]);
		int total = 0;
		for(int i=0;i<ut.length;i++) total += ut[i][1];
		return (float)total/(float)ut.length;
	}
	
	/**
	 * The actual update call. It will be synchronized per-game instance.
	 */
	private synchronized void update() {
		// update is synchronized per instance, and once the game is over every later call returns
		// at once.
		if (gameOver) return;
		long start_t = TimerUtil.reliableMs();
		
		// Count down the game-start-counter
		if(!hasStarted()) {
			// The countdown steps where roundId+1 is a multiple of 20. For example, from 15 it
			// reaches 0 at roundId 299, which plays the start sound and starts the contexts. The
			// tick sound plays for the last counts, from 5 down.
			if( (roundId+1) % 20 == 0 ) {
				startCounter--;
				if(hasStarted()) {
					UISounds.GAMESTART.play();
					onGameStart();
				} else {
					if(getStartCounter() <= 5) UISounds.COUNTER.play();
				}
			}
		} else {
			// After the start, every update where roundId is a multiple of 20 lowers both
			// counters. The first such update after the start is at roundId 300, and it fires
			// income round 1.
			if( roundId % 20 == 0) {
				startCounter--; 
				
				incomeCounter--;
				if(incomeCounter <= 0) {
					incomeRound++;
					incomeRoundId = roundId;
					incomeCounter = 15;
					onNewRound();
					UISounds.CASH.play();
					// Requests garbage collection once every five income rounds.
					if(incomeRound % 5 == 0) {
						System.gc();
					}
				}
			}
		}
		
		
		// Process messages in the queue for the current tick
		IngameMessage[] queue = getQueuedMessages();

		for(int i=0;i<queue.length;i++) {
			IngameMessage igm = queue[i];
			// Messages for the current or an earlier round are applied, and earlier ones are
			// logged as delayed. Messages for later rounds stay queued. A message is removed even
			// when its context index matches nothing, so it cannot block the queue.
			if(igm.getRoundId() <= roundId) {
				if(igm.getRoundId() < roundId) {
					logger.warn("[ASYNC] Processing delayed: " + igm.getRoundId() + " < " + roundId);
				}
				Context ctx = getContextByIndex(igm.getContextIndex()); 
				if(ctx != null) {
					ctx.processMessage(igm);
				} else {
					logger.error("Unable to process context message '" + igm + "': No such context #" + igm.getContextIndex());
				}
				discardQueuedMessage(igm);
			}
		}
		
		int nDeadContexts = 0;
		int nContexts = 0;
		
		// Every context is checked and updated each round. Towers in finished contexts get their
		// cooldown timers reset.
		for(Context gc : contexts) {
			gc.checkIntegrity();
			gc.update(roundId);
			
			if(gc.isGameOver()) {
				nDeadContexts++;
				
				// Reset all cooldown timers
				for(Tower t : gc.getTowers()) {
					t.resetCooldownTimer();
				}
			}
			nContexts++;
		}
		// The game ends only when every context is game over. stop runs from inside update, and
		// the game view is still updated for this last round.
		if(nDeadContexts == nContexts) {
			logger.info("The game is over ("+nDeadContexts+" of "+nContexts+" dead)");
			gameOver = true;
			stop(false);
		}
		
		screen.getGameView().update();
		
		long[] update_t = new long[] { start_t, TimerUtil.reliableMs() - start_t };
		synchronized(updateTimes) {
			updateTimes.add(update_t);
			// Drops samples whose start is a second or more before this update began.
			while((update_t = updateTimes.peek()) != null && update_t[0] <= start_t - 1000) {
				updateTimes.poll();
			}
		}
		
		if(debug && roundId % 20 == 0) {
			logger.info("Render/update times: " + renderTimes.size() + " rps, " + updateTimes.size() + " fps");
		}
	}

	private void onGameStart() {
		for(Context ctx : contexts) {
			ctx.onGameStart();
		}
		
		if(this.playerContext != null) {
			// Notify the server that the playing client has started
			CommonClient.getInstance().onStartPlaying();
		}		
	}
	
	private void render() {
		Graphics2D g = screen.getGameView().getDrawGraphics();
		if(g != null) {
			render(g);
		}
	}
	
	/**
	 * Static, so frame timing samples are shared by every Game instance rather than kept per game.
	 */
	private static final LinkedList<long[]> renderTimes = new LinkedList<long[]>();
	public int getFramePerSecond() {
		return renderTimes.size();
	}
	/**
	 * With no samples this is 0f/0f, which gives NaN.
	 */
	public float getAverageRenderTime() {
		long[][] rt = renderTimes.toArray(new long[0][0]);
		int total = 0;
		for(int i=0;i<rt.length;i++) total += rt[i][1];
		return (float)total/(float)rt.length;
	}	


	public void render(Graphics2D g2d) {
		if(!isRunning()) return;
		long start_t = TimerUtil.reliableMs();
		try {
			if (g2d != null) {
				// Use default stroke control
				g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);

				// The quality setting is read from the client config on every frame, so a change
				// takes effect on the next render.
				graphicsQuality = commonClient.getConfig().getGraphicsQuality();
				for(Context gc : contexts) {
					gc.paint(g2d, graphicsQuality);
				}

				// Update animations here
				Context.heartAni.nextFrame();
				Context.startIndicator.nextFrame();
				
				// Errors from the game view overlay are swallowed, so they never reach the outer
				// handler or stop the frame timing.
				try { screen.getGameView().draw(g2d, graphicsQuality); } catch(Exception ex) { }
			}
		} catch(Exception ex) {
			logger.warn("Rendering failed", ex);
		}
		
		// Timing is recorded even when rendering failed or no graphics object was given.
		long[] render_t = new long[] { start_t, TimerUtil.reliableMs() - start_t };
		synchronized(renderTimes) {
			renderTimes.add(render_t);
			while((render_t = renderTimes.peek()) != null && render_t[0] <= start_t - 1000) {
				renderTimes.poll();
			}
		}
	}

	public String toString() {
		// Shows the class name and the current round, for example "Game(@120)".
		return this.getClass().getSimpleName() + "(@" + this.roundId + ")";
	}
}
