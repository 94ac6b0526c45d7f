package com.welvemex.client.game;

import com.welvemex.client.CommonClient;
import com.welvemex.client.CommonClientListener;
import com.welvemex.client.ui.game.GameScreen;
import com.welvemex.client.ui.lobby.LobbyPlayer;
import com.welvemex.client.uplink.Uplink;
import com.welvemex.common.GameConfig;
import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.client.ClientMessage;
import com.welvemex.common.protocol.client.CreateGameRequest;
import com.welvemex.common.protocol.server.IngameMessage;
import com.welvemex.common.protocol.server.SyncUpdate;
import com.welvemex.common.replay.ReplayReader;
import com.welvemex.common.service.MapDirectory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A game of this client (player 1) without a server: the test grants the rounds, feeds the
 * server's messages and reads what the client sent.
 */
public class GameFixture {
	public static final int ME = 1;
	/** 16x16, one way along the top row from the left to the right edge */
	public static final String ROW_MAP = "name Row\nsize 16 16\nway 0,0 15,0\n";

	public final List<ClientMessage> sent = Collections.synchronizedList(new ArrayList<ClientMessage>());
	public final GameScreen screen;
	public final Game game;

	public static MapModel map(String nameOrText) throws Exception {
		if (nameOrText.startsWith("name ")) {
			return new MapModel(new ByteArrayInputStream(nameOrText.getBytes("UTF-8")));
		}
		return MapDirectory.getInstance().getMap(nameOrText);
	}

	public static GameInfo info(Modes mode) {
		return new GameInfo(1L, new CreateGameRequest("Test", "Row", mode, 4, "", null, null, true, true, null), "p1");
	}

	public static CommonClient client() {
		if (CommonClient.getInstance() == null) {
			Map<String, String> args = new HashMap<String, String>();
			args.put("config", new File(System.getProperty("java.io.tmpdir"), "welvemex-test-" + System.nanoTime() + ".ini").getPath());
			CommonClient.createInstance((CommonClientListener) Proxy.newProxyInstance(GameFixture.class.getClassLoader(),
					new Class<?>[] { CommonClientListener.class }, (p, m, a) -> null), args);
		}
		CommonClient.getInstance().setLogin(ME, "p1");
		return CommonClient.getInstance();
	}

	/**
	 * Seat ids (0 = empty); the game runs (no rounds granted yet).
	 */
	public GameFixture(MapModel map, Modes mode, GameConfig config, ReplayReader reader, int... seats) {
		client();
		Uplink.getInstance(); // sets its own sender first
		ClientMessage.setSender(sent::add);
		LobbyPlayer[] players = new LobbyPlayer[4];
		for (int i = 0; i < seats.length; i++) {
			players[i] = seats[i] == 0 ? null : new LobbyPlayer(seats[i], "p" + seats[i], "en", "de", 0, 0);
		}
		screen = new GameScreen();
		game = new Game(players, map, screen, info(mode), 42L, config, reader);
		screen.setGame(game);
		game.start();
	}

	public GameFixture(String map, int... seats) throws Exception {
		this(map(map), Modes.VERSUS, null, null, seats);
		run(301); // started, and the first income round paid

	}

	/**
	 * Grants n rounds and simulates them
	 */
	public void run(int n) {
		game.onUplinkMessage(new SyncUpdate(n));
		while (game.isRunning() && game.getRoundId() < game.getServerRoundId()) {
			game.onTick(false);
		}
	}

	/**
	 * Feeds the message (for the current round) and simulates that round
	 */
	public void feed(IngameMessage m) {
		game.onUplinkMessage(m);
		run(1);
	}

	public long round() {
		return game.getRoundId();
	}

	public PlayerContext pc() {
		return game.getPlayerContext();
	}

	public Player me() {
		return pc().getSelf();
	}

	@SuppressWarnings("unchecked")
	public <T extends ClientMessage> List<T> sent(Class<T> type) {
		List<T> list = new ArrayList<T>();
		synchronized (sent) {
			for (ClientMessage m : sent) {
				if (type.isInstance(m)) list.add((T) m);
			}
		}
		return list;
	}

	public <T extends ClientMessage> T last(Class<T> type) {
		List<T> list = sent(type);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}
}
