package com.welvemex.common.replay;

import com.welvemex.common.GameInfo;
import com.welvemex.common.protocol.Message;
import com.welvemex.common.protocol.server.ServerMessage;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Writes a replay (.ctdr): UTF-8 text lines. The header is the line "ctdr 1", the GameInfo
 * (compile(false)), the seed and one line per seat (a ReplayPlayer line, or "" for an empty
 * seat). Then one line per message: its round, a space and the
 * message line. close() may add "picture " and the last frame as a base64 PNG.
 */
public class ReplayWriter {

	public static final String MAGIC = "ctdr 1";

	private final Writer out;

	/**
	 * players holds the four seats in order, null for an empty one.
	 */
	public ReplayWriter(GameInfo info, List<ReplayPlayer> players, long seed, OutputStream out) throws IOException {
		this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		write(MAGIC);
		write(info.compile(false));
		write(Long.toString(seed));
		for (int i = 0; i < 4; i++) {
			ReplayPlayer p = (i < players.size() ? players.get(i) : null);
			write(p == null ? Message.escapeString(null) : p.compile());
		}
	}

	private void write(String line) throws IOException {
		out.write(line);
		out.write('\n');
	}

	public synchronized void writeData(long round, ServerMessage m) throws IOException {
		write(round + " " + m.compile());
		out.flush();
	}

	/**
	 * Ends the replay (with the picture, if any) and closes the stream.
	 */
	public synchronized void close(BufferedImage lastFrame) throws IOException {
		if (lastFrame != null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(lastFrame, "png", png);
			write("picture " + Base64.getEncoder().encodeToString(png.toByteArray()));
		}
		out.close();
	}

	/**
	 * E.g. "replay-2024-05-01_20-15-7-My_game.ctdr" for game 7.
	 */
	public static String buildFilename(GameInfo info) {
		String name = info.getName().replaceAll("[^A-Za-z0-9_-]+", "_");
		return "replay-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date()) + "-" + info.getId() + "-" + name
				+ ".ctdr";
	}
}
