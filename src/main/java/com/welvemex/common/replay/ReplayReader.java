package com.welvemex.common.replay;

import com.welvemex.common.GameInfo;
import com.welvemex.common.protocol.Message;
import com.welvemex.common.protocol.server.ServerMessage;
import com.welvemex.common.protocol.server.SyncUpdate;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a replay that ReplayWriter wrote (see there for the format): the header at once, the
 * messages round by round.
 */
public class ReplayReader {

	private static final String NONE = Message.escapeString(null);

	private final BufferedReader reader;
	private GameInfo info;
	private long seed;
	private ReplayPlayer[] players = new ReplayPlayer[4];

	private ServerMessage next = null;
	private long nextRound;
	private boolean ended = false;
	private long endRound = 0;

	/**
	 * Reads the header; anything but a replay throws IOException.
	 */
	public ReplayReader(InputStream in) throws IOException {
		reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		if (!ReplayWriter.MAGIC.equals(readLine())) {
			throw new IOException("Not a replay");
		}
		info = new GameInfo(match(GameInfo.REGEXP, readLine()));
		try {
			seed = Long.parseLong(readLine());
		} catch (NumberFormatException ex) {
			throw new IOException("Broken replay seed", ex);
		}
		for (int i = 0; i < 4; i++) {
			String line = readLine();
			players[i] = (NONE.equals(line) ? null : new ReplayPlayer(match(ReplayPlayer.REGEXP, line)));
		}
	}

	private String readLine() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			throw new EOFException("Replay header ends early");
		}
		return line;
	}

	private static Matcher match(String regexp, String line) throws IOException {
		Matcher m = Pattern.compile(regexp).matcher(line);
		if (!m.matches()) {
			throw new IOException("Broken replay line: " + line);
		}
		return m;
	}

	public GameInfo getInfo() {
		return info;
	}

	public long getSeed() {
		return seed;
	}

	/**
	 * The four seats, null for an empty one.
	 */
	public ReplayPlayer[] getPlayers() {
		return players.clone();
	}

	/**
	 * The next message written at or before the given round, or null when the next one is due
	 * later. After the last message the rounds its SyncUpdates granted still pass (null); from
	 * the round where they end on, EOFException.
	 */
	public synchronized ServerMessage nextMessage(long round) throws IOException {
		if (next == null) {
			String line = (ended ? null : reader.readLine());
			int space = (line == null ? -1 : line.indexOf(' '));
			if (space < 0 || !line.substring(0, space).matches("\\d+")) {
				if (!ended) {
					ended = true;
					reader.close();
				}
				if (round < endRound) {
					return null;
				}
				throw new EOFException("End of replay");
			}
			try {
				nextRound = Long.parseLong(line.substring(0, space));
				next = (ServerMessage) Message.parse(line.substring(space + 1));
			} catch (RuntimeException ex) {
				throw new IOException("Broken replay line: " + line, ex);
			}
			endRound = Math.max(endRound, nextRound + (next instanceof SyncUpdate ? ((SyncUpdate) next).getAdvance() : 0));
		}
		if (nextRound > round) {
			return null;
		}
		ServerMessage m = next;
		next = null;
		return m;
	}
}
