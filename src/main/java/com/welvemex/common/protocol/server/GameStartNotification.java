package com.welvemex.common.protocol.server;

import com.welvemex.common.GameConfig;
import com.welvemex.common.GameInfo;

import java.util.regex.Matcher;

/**
 * Starts a game for this client: the four seats hold player ids (0 = empty), the mapname
 * is the map actually played (also for "Random"); config may be null.
 */
public class GameStartNotification extends ServerMessage {

	public static final String REGEXP = pattern(GameInfo.REGEXP, "(?:" + GameConfig.REGEXP + "|\"\")", STR, INT, INTS);

	private GameInfo info;
	private GameConfig config;
	private String mapname;
	private long seed;
	private int[] seats;

	public GameStartNotification(GameInfo info, GameConfig config, String mapname, long seed, int[] seats) {
		this.info = info;
		this.config = config;
		this.mapname = mapname;
		this.seed = seed;
		this.seats = seats;
	}

	public GameStartNotification(Matcher m) {
		this(new GameInfo(m), (m.group(23) == null ? null : new GameConfig(m, 22)), m.group(30), longOf(m, 31),
				intsOf(m, 32));
	}

	public GameInfo getInfo() {
		return info;
	}

	public GameConfig getConfig() {
		return config;
	}

	public String getMapname() {
		return mapname;
	}

	public long getSeed() {
		return seed;
	}

	public int[] getSeats() {
		return seats;
	}

	@Override
	public String compile() {
		return line(info, config, mapname, seed, seats);
	}
}
