/*
 * STAND-IN for the game server and the REST api, which cannot be had here. It is not part of the
 * product: it only lets the client run on this machine (see README, "Stand-ins").
 *
 * Game server part: text lines over TCP on localhost (one thread per client), the project's own
 * protocol classes (common.protocol). It logs players in (never pro: that is a paid status and no
 * stand-in grants it), lists the players and the games given on the command line, lets players join
 * or spectate, starts a game when its seats are full, grants rounds with SyncUpdate and turns each
 * client request into the notifications the client handles. It keeps no credits: the clients do.
 * In survivor games, where players send no creeps, it sends a wave of creeps every income round.
 *
 * REST part (com.sun.net.httpserver on localhost): answers the version ping of RestApi.isAvailable()
 * (a GET of the api's base url) with {"version": <given>, "ip": <the caller's address>}.
 *
 * Start (after mvn compile): java -cp target/classes stubs/StandInServer.java [--port 4000] [--http 8080]
 *     --version 1.0 --game "Duel;Serpent;VERSUS;2" [--game "NAME;MAP|Random;MODE;SEATS;PASSWORD" ...]
 */

import com.sun.net.httpserver.HttpServer;
import com.welvemex.common.GameConfig;
import com.welvemex.common.GameInfo;
import com.welvemex.common.Point;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.MapSizes;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.Message;
import com.welvemex.common.protocol.client.*;
import com.welvemex.common.protocol.server.*;
import com.welvemex.common.service.MapDirectory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInServer {

	/** Rounds between a request and the round its notification is due (clients never run ahead of the server). */
	static final int AHEAD = 2;
	/** Action delays in rounds: creeps start after 50 (like the client's sandbox creeps), tower actions after 10. */
	static final int CREEP_DELAY = 50, TOWER_DELAY = 10, SELL_DELAY = 10;
	static final int LIVES = 20, MAX_PAUSE_MS = 30000, ROUND_MS = 50, KEEPALIVE_S = 20;
	/** Rounds granted after a game ended, so that every client reaches its game over messages. */
	static final int AFTER_END = 40;
	/** Rounds between survivor waves: an income round (15 s), also the start countdown. */
	static final int SURVIVOR_WAVE = 300;

	final Random random = new Random();
	final List<Conn> online = new ArrayList<>();
	final List<Match> matches = new ArrayList<>();
	int nextClientId = 1;
	long nextGameId = 1;

	public static void main(String[] args) throws Exception {
		int port = 4000, http = 8080; // the client's defaults
		String version = null;
		List<String> games = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--http" -> http = Integer.parseInt(args[i + 1]);
				case "--version" -> version = args[i + 1];
				case "--game" -> games.add(args[i + 1]);
				default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
			}
		}
		if (version == null || games.isEmpty()) {
			System.err.println("Usage: [--port GAMEPORT (4000)] [--http HTTPPORT (8080)] --version VERSION --game \"NAME;MAP;MODE;SEATS[;PASSWORD]\" [--game ...]");
			System.err.println("Maps: " + MapDirectory.getInstance().getMapNames() + ", modes: " + java.util.Arrays.toString(Modes.values()));
			System.exit(2);
		}
		StandInServer server = new StandInServer();
		for (String g : games) {
			String[] f = g.split(";");
			String map = f[1];
			if (!MapDirectory.getInstance().isRandomMap(map) && MapDirectory.getInstance().getMap(map) == null) {
				throw new IllegalArgumentException("Unknown map '" + map + "'; maps: " + MapDirectory.getInstance().getMapNames());
			}
			server.host(new CreateGameRequest(f[0], map, Modes.valueOf(f[2].toUpperCase()), Integer.valueOf(f[3]),
					f.length > 4 ? f[4] : "", 0, 3000, true, true, null));
		}
		server.startHttp(http, version);
		server.startTimers();
		server.listen(port);
	}

	static void log(String s) {
		System.out.println("[stand-in] " + s);
	}

	// ---------------------------------------------------------------- REST api

	void startHttp(int port, String version) throws Exception {
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		hs.createContext("/", ex -> {
			String ip = ex.getRemoteAddress().getAddress().getHostAddress();
			byte[] body = ("{\"version\": \"" + version.replace("\"", "") + "\", \"ip\": \"" + ip + "\"}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		hs.start();
		log("REST api on http://localhost:" + port + "/ reports version " + version);
	}

	// ---------------------------------------------------------------- connections

	void listen(int port) throws Exception {
		try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			log("Game server on localhost:" + port);
			while (true) {
				new Conn(ss.accept()).start();
			}
		}
	}

	/** One connected client and its reader thread. */
	class Conn extends Thread {
		final Socket socket;
		final Writer out;
		int id;
		String name;
		Match match;
		boolean spectator;

		Conn(Socket socket) throws Exception {
			this.socket = socket;
			this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			setName("StandIn client " + socket.getPort());
		}

		void send(Message m) {
			synchronized (out) {
				try {
					out.write(m.compile() + "\n");
					out.flush();
				} catch (Exception ex) {
					log("Send to " + name + " failed: " + ex);
				}
			}
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.isBlank()) {
						continue;
					}
					Message m;
					try {
						m = Message.parse(line);
					} catch (Exception ex) {
						log("Unreadable line from " + name + ": " + line + " (" + ex.getMessage() + ")");
						continue;
					}
					synchronized (StandInServer.this) {
						handle(this, m);
					}
				}
			} catch (Exception ex) {
				log("Connection of " + name + " closed: " + ex.getMessage());
			}
			synchronized (StandInServer.this) {
				disconnect(this);
			}
			try {
				socket.close();
			} catch (Exception ex) {
				// closed anyway
			}
		}
	}

	Conn online(int id) {
		for (Conn c : online) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	void toAll(Message m) {
		for (Conn c : online) {
			c.send(m);
		}
	}

	UpdatePlayerNotification playerInfo(Conn c) {
		Locale l = Locale.getDefault();
		return new UpdatePlayerNotification(c.id, c.name, l.getLanguage(), l.getCountry(), 0, 0);
	}

	void login(Conn c, LoginRequest r) {
		if (c.name != null) {
			return;
		}
		int id = nextClientId++;
		String name = r.getName() == null ? "" : r.getName().trim();
		if (name.isEmpty()) {
			name = "Player" + id;
		}
		for (Conn o : online) {
			if (o.name.equalsIgnoreCase(name)) {
				c.send(new LoginResponse(0, "The name " + name + " is already online", false, "", "", 0, 0));
				return;
			}
		}
		c.id = id;
		c.name = name;
		Locale l = Locale.getDefault();
		c.send(new LoginResponse(id, name, false, l.getLanguage(), l.getCountry(), 0, 0));
		online.add(c);
		toAll(playerInfo(c));
		for (Conn o : online) {
			if (o != c) {
				c.send(playerInfo(o));
			}
		}
		for (Match g : matches) {
			if (!g.info.hasEnded()) {
				c.send(new GameInfoNotification(g.info));
			}
		}
		log(name + " logged in as #" + id + " (client version " + r.getVersion() + ")");
	}

	void disconnect(Conn c) {
		if (c.name == null || !online.remove(c)) {
			return;
		}
		leave(c);
		for (Match g : matches) {
			g.players.remove(c);
			g.spectators.remove(c);
		}
		toAll(new ClientLogoutNotification(c.id, c.name));
		log(c.name + " logged out");
	}

	void handle(Conn c, Message m) {
		if (m instanceof LoginRequest r) {
			login(c, r);
			return;
		}
		if (c.name == null) {
			return; // nothing before the login
		}
		if (m instanceof JoinGameRequest r) {
			join(c, r.getGameId(), r.getPassword(), false);
		} else if (m instanceof SpectateGameRequest r) {
			join(c, r.getGameId(), r.getPassword(), true);
		} else if (m instanceof GameStateRequest r) {
			Match g = find(r.getGameId());
			if (g != null) {
				c.send(new GameStateNotification(g.info.getId(), g.round, g.lives()));
			}
		} else if (m instanceof ChatRequest r) {
			chat(c, r.getText());
		} else if (m instanceof PrivateChatRequest r) {
			Conn to = null;
			for (Conn o : online) {
				if (o.name.equalsIgnoreCase(r.getTo())) {
					to = o;
				}
			}
			if (to == null) {
				c.send(new ChatMessage("Server", r.getTo() + " is not online", true));
				return;
			}
			PrivateChatMessage pm = new PrivateChatMessage(c.name, r.getText(), false, to.name);
			to.send(pm);
			if (to != c) {
				c.send(pm);
			}
		} else if (m instanceof ExitGameNotification) {
			leave(c);
		} else if (c.match != null && !c.spectator && c.match.isRunning()) {
			ingame(c, c.match, m);
		}
	}

	void chat(Conn c, String text) {
		ChatMessage cm = new ChatMessage(c.name, text, false);
		if (c.match != null && c.match.info.hasStarted()) {
			c.match.toMembers(cm);
		} else {
			for (Conn o : online) {
				if (o.match == null || !o.match.info.hasStarted()) {
					o.send(cm);
				}
			}
		}
	}

	// ---------------------------------------------------------------- games

	void host(CreateGameRequest req) {
		// The host creates the game; its seat is cleared so that players can join.
		GameInfo info = new GameInfo(nextGameId++, req, "Server");
		info.setPlayerName(0, null);
		info.setNumPlayers(0);
		matches.add(new Match(info, req));
		toAll(new GameInfoNotification(info));
		log("Hosting " + info);
	}

	Match find(long id) {
		for (Match g : matches) {
			if (g.info.getId() == id) {
				return g;
			}
		}
		return null;
	}

	void join(Conn c, long gameId, String password, boolean spectate) {
		Match g = find(gameId);
		String error = null;
		if (g == null) {
			error = "There is no such game";
		} else if (c.match != null) {
			error = "You are already in a game";
		} else if (g.info.hasPassword() && !g.info.getPassword().equals(password)) {
			error = "Wrong password";
		} else if (spectate ? !g.info.maySpectate() : !g.info.mayJoin()) {
			error = spectate ? "This game cannot be spectated" : "This game is full or has started";
		}
		if (error != null) {
			c.send(new ChatMessage("Server", error, true));
			return;
		}
		c.match = g;
		c.spectator = spectate;
		if (spectate) {
			g.spectators.add(c);
		} else {
			g.players.add(c);
		}
		g.updateInfo();
		log(c.name + (spectate ? " spectates " : " joins ") + g.info.getName());
		if (g.players.size() >= g.info.getMaxPlayers()) {
			start(g);
		}
	}

	void leave(Conn c) {
		Match g = c.match;
		if (g == null) {
			return;
		}
		c.match = null;
		(c.spectator ? g.spectators : g.players).remove(c);
		if (!g.info.hasStarted()) {
			g.updateInfo();
			return;
		}
		g.toMembers(new ClientQuitNotification(c.id, c.name));
		if (c.spectator) {
			g.info.setNumSpectators(g.spectators.size());
			toAll(new GameInfoNotification(g.info));
		} else if (!g.info.hasEnded()) {
			if (g.pausedBy == c) {
				g.unpause();
			}
			// A context that all its players left has lost.
			Ctx x = g.ctxOf(c.id);
			if (x != null && !x.over && x.ids.stream().noneMatch(id -> g.players.contains(online(id)))) {
				g.lose(x, g.round + AHEAD);
			}
		}
		if (g.players.isEmpty() && g.spectators.isEmpty() && !g.info.hasEnded()) {
			g.end("terminated");
		}
	}

	void start(Match g) {
		MapDirectory md = MapDirectory.getInstance();
		g.map = md.isRandomMap(g.info.getMapname()) ? md.getRandomMap(random) : md.getMap(g.info.getMapname());
		MapSizes size = g.map.getSize();
		// Seat the players (in joining order) for the contexts that Game creates for this map size
		// (32x16 pairs seats 0+1 and 2+3, 16x32 pairs 0+3 and 1+2): teams (coop, survivor) fill a
		// context first, the other modes spread over the contexts.
		boolean team = g.info.getMode().getMaxTeamSize() > 1;
		int[] order = size == MapSizes.S32x16 ? (team ? new int[] { 0, 1, 2, 3 } : new int[] { 0, 2, 1, 3 })
				: size == MapSizes.S16x32 ? (team ? new int[] { 0, 3, 1, 2 } : new int[] { 0, 1, 3, 2 }) : new int[] { 0, 1, 2, 3 };
		for (int i = 0; i < 4; i++) {
			g.info.setPlayerName(i, null);
		}
		for (int i = 0; i < g.players.size(); i++) {
			g.seats[order[i]] = g.players.get(i).id;
			g.info.setPlayerName(order[i], g.players.get(i).name);
		}
		// The contexts, as Game's constructor builds them.
		int n = (size == MapSizes.S16x32 || size == MapSizes.S32x16) ? 2 : (g.players.size() == 1 || size == MapSizes.S32x32) ? 1 : 4;
		for (int i = 0; i < n; i++) {
			int[] group = size == MapSizes.S16x16 ? new int[] { i } : size == MapSizes.S32x32 ? new int[] { 0, 1, 2, 3 }
					: size == MapSizes.S16x32 ? (i == 0 ? new int[] { 0, 3 } : new int[] { 1, 2 }) : (i == 0 ? new int[] { 0, 1 } : new int[] { 2, 3 });
			Ctx x = new Ctx(ContextLocations.forIndex(i, size).getIndex());
			for (int seat : group) {
				if (g.seats[seat] != 0) {
					x.ids.add(g.seats[seat]);
				}
			}
			if (!x.ids.isEmpty()) {
				g.ctxs.add(x);
			}
		}
		g.config = g.info.getMode().getDefaultGameConfig();
		g.info.setState("running");
		g.toMembers(new GameStartNotification(g.info, g.config, g.map.getName(), random.nextLong(), g.seats.clone()));
		toAll(new GameInfoNotification(g.info));
		log("Started " + g.info.getName() + " on " + g.map.getName() + " with " + g.ctxs.size() + " contexts");
	}

	/** Turns a request of a player in a running game into the notifications for all its clients. */
	void ingame(Conn c, Match g, Message m) {
		Ctx x = g.ctxOf(c.id);
		if (x == null) {
			return;
		}
		long r = g.round + AHEAD;
		if (m instanceof BuildCreepRequest q) {
			if (!x.over) {
				g.toMembers(new CreepBuiltNotification(r, g.target(x).index, g.nextCreepId++, q.getType(), c.id, CREEP_DELAY, false, false));
			}
		} else if (m instanceof BuildTowerRequest q) {
			Point p = q.getPosition();
			x.clearSold(r);
			if (x.cells.containsKey(p) || p.x < 0 || p.y < 0 || p.x >= g.map.getWidth() || p.y >= g.map.getHeight()
					|| !g.map.isBuildable(p.x, p.y)) {
				g.toMembers(new TowerActionFailedNotification(r, x.index, c.id, 0, p, q.getType().getPrice()));
				return;
			}
			Tower t = new Tower(g.nextTowerId++, x, p, q.getType());
			x.cells.put(p, t);
			g.towers.put(t.id, t);
			g.toMembers(new TowerBuiltNotification(r, x.index, t.id, t.type, p, c.id, TOWER_DELAY));
		} else if (m instanceof UpgradeTowerRequest q) {
			Tower t = g.tower(x, q.getTowerId());
			if (t == null) {
				return;
			}
			Towers next = t.type.getNext();
			if (t.soldAt >= 0 || next == null) {
				g.toMembers(new TowerActionFailedNotification(r, x.index, c.id, t.id, t.pos, next == null ? 0 : next.getPrice()));
				return;
			}
			t.type = next;
			g.toMembers(new TowerUpgradedNotification(r, x.index, t.id, c.id, TOWER_DELAY));
		} else if (m instanceof SellTowerRequest q) {
			Tower t = g.tower(x, q.getTowerId());
			if (t == null) {
				return;
			}
			if (t.soldAt >= 0) {
				g.toMembers(new TowerActionFailedNotification(r, x.index, c.id, t.id, t.pos, 0));
				return;
			}
			t.soldAt = r + SELL_DELAY;
			g.toMembers(new TowerSoldNotification(r, x.index, t.id, SELL_DELAY));
			g.toMembers(new TowerSoldExecuteNotification(t.soldAt, x.index, t.id));
		} else if (m instanceof ChangeStrategyRequest q) {
			Tower t = g.tower(x, q.getTowerId());
			if (t != null && t.soldAt < 0) {
				g.toMembers(new TowerStrategyChangedNotification(r, x.index, t.id, c.id, q.getStrategy(), q.isLocked(), 0));
			}
		} else if (m instanceof KillCountNotification q) {
			g.toMembers(new KillCountAck(r, x.index, q.getKillCounts()));
		} else if (m instanceof InvestmentRequest q) {
			long credits = q.getCredits();
			g.toMembers(new InvestmentResponse(r, x.index, c.id, credits, credits));
			g.toMembers(new InvestmentNotification(r, x.index, (int) (credits * g.config.getInterestRate() / 100)));
		} else if (m instanceof CreepEscapedNotification q) {
			// Each player of the context reports the same creep: count it once.
			if (x.over || !g.escaped.add(x.index + ":" + q.getCreepId() + ":" + q.getTransferCount())) {
				return;
			}
			Ctx next = g.target(x);
			if (g.config.isTransferCreeps() && next != x && !next.ids.contains(q.getBuilderId())) {
				// The creep moves on to the next living context instead, until that is its sender's.
				g.toMembers(new TransferCreepNotification(r, next.index, q.getCreepId(), q.getType(), q.getBuilderId(), q.getHealth(),
						q.getTransferCount() + 1, 0));
				return;
			}
			x.lives--;
			g.toMembers(new LifeLostNotification(r, x.index, q.getBuilderId(), q.getType(), Math.max(x.lives, 0)));
			if (x.lives <= 0) {
				g.lose(x, r);
			}
		} else if (m instanceof NudgeRequest q) {
			for (int id : x.ids) {
				Conn o = online(id);
				if (o != null && o.match == g) {
					o.send(new NudgedNotification(c.id, q.getPosition()));
				}
			}
		} else if (m instanceof PauseRequest q) {
			if (q.isPaused() && g.pausedBy == null && g.info.isPausable() && !x.over) {
				g.pausedBy = c;
				g.pauseEnds = System.currentTimeMillis() + MAX_PAUSE_MS;
				g.toMembers(new PausedNotification(c.id, true, false, MAX_PAUSE_MS));
			} else if (!q.isPaused() && g.pausedBy == c) {
				g.unpause();
			}
		} else {
			log("Not handled from " + c.name + ": " + m.compile());
		}
	}

	void startTimers() {
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
		timer.scheduleAtFixedRate(() -> {
			synchronized (this) {
				for (Match g : new ArrayList<>(matches)) {
					g.tick();
				}
			}
		}, ROUND_MS, ROUND_MS, TimeUnit.MILLISECONDS);
		timer.scheduleAtFixedRate(() -> {
			synchronized (this) {
				toAll(new KeepAliveNotification());
			}
		}, KEEPALIVE_S, KEEPALIVE_S, TimeUnit.SECONDS);
	}

	/** A context of a running game, as the clients build it: its players' ids, its lives, its towers. */
	static class Ctx {
		final int index;
		final List<Integer> ids = new ArrayList<>();
		final Map<Point, Tower> cells = new HashMap<>();
		int lives = LIVES;
		boolean over;

		Ctx(int index) {
			this.index = index;
		}

		/** Frees the cells of towers whose sale has been executed before round r. */
		void clearSold(long r) {
			cells.values().removeIf(t -> t.soldAt >= 0 && t.soldAt < r);
		}
	}

	static class Tower {
		final int id;
		final Ctx ctx;
		final Point pos;
		Towers type;
		long soldAt = -1;

		Tower(int id, Ctx ctx, Point pos, Towers type) {
			this.id = id;
			this.ctx = ctx;
			this.pos = pos;
			this.type = type;
		}
	}

	/** A hosted game: its list entry, its members and, once running, its rounds and contexts. */
	class Match {
		final GameInfo info;
		final CreateGameRequest request;
		final List<Conn> players = new ArrayList<>();
		final List<Conn> spectators = new ArrayList<>();
		final int[] seats = new int[4];
		final List<Ctx> ctxs = new ArrayList<>();
		final Map<Integer, Tower> towers = new HashMap<>();
		final Set<String> escaped = new HashSet<>();
		MapModel map;
		GameConfig config;
		long round = 0, endRound = -1, pauseEnds;
		Conn pausedBy;
		int nextTowerId = 1;
		long nextCreepId = 1;

		Match(GameInfo info, CreateGameRequest request) {
			this.info = info;
			this.request = request;
		}

		boolean isRunning() {
			return "running".equals(info.getState());
		}

		/** Before the start: the seats in joining order and the counts, to everyone. */
		void updateInfo() {
			for (int i = 0; i < 4; i++) {
				info.setPlayerName(i, i < players.size() ? players.get(i).name : null);
			}
			info.setNumPlayers(players.size());
			info.setNumSpectators(spectators.size());
			toAll(new GameInfoNotification(info));
		}

		void toMembers(Message m) {
			for (Conn c : players) {
				c.send(m);
			}
			for (Conn c : spectators) {
				c.send(m);
			}
		}

		Ctx ctxOf(int playerId) {
			for (Ctx x : ctxs) {
				if (x.ids.contains(playerId)) {
					return x;
				}
			}
			return null;
		}

		Tower tower(Ctx x, int id) {
			Tower t = towers.get(id);
			return t != null && t.ctx == x ? t : null;
		}

		int[] lives() {
			int[] lives = new int[4];
			for (int i = 0; i < 4; i++) {
				Ctx x = seats[i] == 0 ? null : ctxOf(seats[i]);
				lives[i] = x == null ? 0 : Math.max(x.lives, 0);
			}
			return lives;
		}

		/**
		 * Where creeps from context x go: send to random picks any other living context, the other
		 * modes the next living one; a game with no other living context sends to x itself.
		 */
		Ctx target(Ctx x) {
			List<Ctx> others = new ArrayList<>();
			int at = ctxs.indexOf(x);
			for (int i = 1; i < ctxs.size(); i++) {
				Ctx o = ctxs.get((at + i) % ctxs.size());
				if (!o.over) {
					others.add(o);
				}
			}
			if (others.isEmpty()) {
				return x;
			}
			return info.getMode() == Modes.RANDOM ? others.get(random.nextInt(others.size())) : others.get(0);
		}

		void lose(Ctx x, long r) {
			x.over = true;
			toMembers(new GameOverNotification(r, x.index, false));
			List<Ctx> alive = ctxs.stream().filter(o -> !o.over).toList();
			if (alive.size() == 1 && ctxs.size() > 1) {
				alive.get(0).over = true;
				toMembers(new GameOverNotification(r, alive.get(0).index, true));
			}
			if (alive.size() <= 1) {
				end("ended");
			}
		}

		void end(String state) {
			if (pausedBy != null) {
				unpause();
			}
			info.setState(state);
			// the key of the game's statistics page, which the real server gives an ended game
			info.setKey("game" + info.getId());
			endRound = round + AFTER_END;
			for (Conn c : players) {
				c.match = null;
			}
			for (Conn c : spectators) {
				c.match = null;
			}
			toAll(new GameInfoNotification(info));
			log(info.getName() + " " + state + "; hosting it again");
			host(request);
		}

		void unpause() {
			toMembers(new PausedNotification(pausedBy.id, false, false, 0));
			pausedBy = null;
		}

		void tick() {
			if (!isRunning() && !(info.hasEnded() && round < endRound)) {
				return;
			}
			if (pausedBy != null) {
				if (System.currentTimeMillis() < pauseEnds) {
					return;
				}
				unpause();
			}
			round++;
			toMembers(new SyncUpdate(1));
			if (info.getMode().isSurvivor() && isRunning() && round % SURVIVOR_WAVE == 0) {
				// In survivor the server alone sends creeps: a wave of a stronger type every income
				// round (the first when the start countdown ends), to every living context.
				Creeps type = Creeps.forIndex((int) Math.min(round / SURVIVOR_WAVE, 16));
				for (Ctx x : ctxs) {
					for (int i = 0; i < 5 && !x.over; i++) {
						toMembers(new CreepBuiltNotification(round + AHEAD, x.index, nextCreepId++, type, 0, CREEP_DELAY + i * 10, false, false));
					}
				}
			}
		}
	}
}
