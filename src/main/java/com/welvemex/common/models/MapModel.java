package com.welvemex.common.models;

import com.welvemex.common.Point;
import com.welvemex.common.constants.MapSizes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A map read from a small text file (UTF-8), one statement a line; empty lines and lines starting
 * with '#' are skipped:
 * <pre>
 * name Serpent
 * size 16 16
 * way 0,1 14,1 14,4 1,4
 * under 0,1 2,1
 * </pre>
 * "size" gives width and height in cells (one of MapSizes). Each "way" is one way of the creeps,
 * from its start to its end, given by corner cells x,y (0-based, x to the right, y down); two
 * corners in a row share a row or a column and the cells between them belong to the way. There
 * may be several ways. "under" marks cells (same corner notation) where a way runs underground.
 * Every cell that no way passes is buildable.
 */
public class MapModel {

	private String name;
	private MapSizes size;
	private int width;
	private int height;
	private boolean[][] buildable;
	private boolean[][] underground;
	private final List<List<Point>> ways = new ArrayList<List<Point>>();

	/**
	 * Reads a map; a broken line throws IllegalArgumentException.
	 */
	public MapModel(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s+", 2);
			String arg = parts.length > 1 ? parts[1] : "";
			if (parts[0].equals("name")) {
				name = arg;
			} else if (parts[0].equals("size")) {
				String[] wh = arg.split("\\s+");
				size = MapSizes.forSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
				if (size == null) {
					throw new IllegalArgumentException("Unknown map size: " + line);
				}
				width = size.getWidth();
				height = size.getHeight();
				buildable = new boolean[width][height];
				underground = new boolean[width][height];
				for (boolean[] column : buildable) {
					Arrays.fill(column, true);
				}
			} else if (parts[0].equals("way") && size != null) {
				List<Point> way = readCells(arg);
				for (Point p : way) {
					buildable[p.x][p.y] = false;
				}
				ways.add(way);
			} else if (parts[0].equals("under") && size != null) {
				for (Point p : readCells(arg)) {
					underground[p.x][p.y] = true;
				}
			} else {
				throw new IllegalArgumentException("Invalid map line: " + line);
			}
		}
		if (name == null || size == null || ways.isEmpty()) {
			throw new IllegalArgumentException("Map needs a name, a size and a way");
		}
	}

	/**
	 * All cells from the first corner to the last one.
	 */
	private List<Point> readCells(String corners) {
		List<Point> cells = new ArrayList<Point>();
		Point last = null;
		for (String c : corners.trim().split("\\s+")) {
			String[] xy = c.split(",");
			Point p = new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			if (p.x < 0 || p.y < 0 || p.x >= width || p.y >= height || (last != null && last.x != p.x && last.y != p.y)) {
				throw new IllegalArgumentException("Invalid corner " + c + " in map " + name);
			}
			if (last == null) {
				cells.add(p);
			}
			while (last != null && !last.equals(p)) {
				last = new Point(last.x + Integer.signum(p.x - last.x), last.y + Integer.signum(p.y - last.y));
				cells.add(last);
			}
			last = p;
		}
		return cells;
	}

	public String getName() {
		return name;
	}

	public MapSizes getSize() {
		return size;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * False outside the map.
	 */
	public boolean isBuildable(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height && buildable[x][y];
	}

	public boolean isUnderground(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height && underground[x][y];
	}

	/**
	 * The ways as cell points from a start to the end, in map coordinates. Fresh copies, so a
	 * caller may move the points.
	 */
	public List<List<Point>> getWays() {
		List<List<Point>> copy = new ArrayList<List<Point>>();
		for (List<Point> way : ways) {
			List<Point> w = new ArrayList<Point>();
			for (Point p : way) {
				w.add(p.clone());
			}
			copy.add(w);
		}
		return copy;
	}

	/**
	 * Called when a game ends. The model is shared by MapDirectory and keeps nothing per game, so
	 * there is nothing to free.
	 */
	public void cleanUp() {
	}

	@Override
	public String toString() {
		return name;
	}
}
