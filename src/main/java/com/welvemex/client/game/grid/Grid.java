/*
 * Holds a context's cells twice, by canonical map position and by rotated display position, and
 * paints the map from a background image drawn once. The constructor only sets sizes: initialize
 * must run before cells, path or background exist, and until then the cell lookups return null and
 * paint draws nothing. cleanUp drops the cell arrays, so the lookups return null again. The
 * highlighted cell, set from outside, drives the frame, the range circle and the tooltip.
 */
package com.welvemex.client.game.grid;

import com.welvemex.client.game.Context;
import com.welvemex.client.game.path.Path;
import com.welvemex.client.game.path.PathSegment;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.common.Point;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.models.MapModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The cells of the map in one context, placed for the context's location (rotated), 20 px each.
 */
public class Grid {

	private static final Color WAY = new Color(0x6b5a3c);
	private static final Color GROUND = new Color(0x2e4a23);
	private static final Color BLOCKED = new Color(0x1c1c1c);
	private static final Color LINES = new Color(0x3a5a2e);
	private static final Font TOOLTIP_FONT = new Font("Verdana", Font.PLAIN, 10);

	private final Context context;
	private final int width;
	private final int height;
	// By map position, and by display position
	private Cell[][] cells;
	private Cell[][] displayCells;
	private int displayWidth;
	private int displayHeight;
	private Path path = null;
	private BackgroundImage backgroundImage = null;
	private Cell highlightedCell = null;
	// Only the player's own context takes nudges
	private boolean nudgeEnabled = false;

	/**
	 * The map's background, painted from its cells
	 */
	public static class BackgroundImage {
		private final BufferedImage image;

		BackgroundImage(BufferedImage image) {
			this.image = image;
		}

		public void draw(Graphics2D g) {
			g.drawImage(image, 0, 0, null);
		}
	}

	public Grid(Context context) {
		this.context = context;
		this.width = context.getMap().getWidth();
		this.height = context.getMap().getHeight();
		// 20 px per cell plus 1 px for the last grid line, e.g. 15 cells give 301 px; initialize
		// recomputes both from the rotated array.
		this.displayWidth = width * 20 + 1;
		this.displayHeight = height * 20 + 1;
	}

	/**
	 * Creates the cells, the path and the background for the location
	 */
	public void initialize(MapModel map, ContextLocations location) {
		// Top right and bottom left turn by 90 or 270 degrees, swapping the sides: a 15 by 20 map
		// gets a 20 by 15 display array, 401 by 301 px.
		boolean turned = (location == ContextLocations.TOPRIGHT || location == ContextLocations.BOTTOMLEFT);
		cells = new Cell[width][height];
		displayCells = turned ? new Cell[height][width] : new Cell[width][height];
		displayWidth = displayCells.length * 20 + 1;
		displayHeight = displayCells[0].length * 20 + 1;
		path = new Path(map, location);

		BufferedImage img = new BufferedImage(getDisplayWidth(), getDisplayHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(LINES);
		// The whole image starts in the line colour; each cell covers only 19 by 19 px from offset
		// 1, leaving 1 px lines between cells and along the top and left edges.
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Point d = new Point(x, y);
				// d is rotated in place, while x and y stay canonical for the map lookups and the
				// cell's own position.
				Path.translatePoint(d, location, width, height);
				Cell cell;
				if (map.isBuildable(x, y)) {
					cell = new BuildableCell(this, new Point(x, y), d);
					g.setColor(GROUND);
				} else {
					cell = new Cell(this, new Point(x, y), d);
					g.setColor(BLOCKED);
				}
				cells[x][y] = cell;
				displayCells[d.x][d.y] = cell;
				g.fillRect(d.x * 20 + 1, d.y * 20 + 1, 19, 19);
			}
		}
		// Ways above ground
		g.setColor(WAY);
		for (PathSegment start : path.getStarts()) {
			// Each way is followed along its first successor only, down to the segment with none.
			for (PathSegment s = start; s != null; s = s.getSuccessors().isEmpty() ? null : s.getSuccessors().get(0)) {
				if (!s.isUnderground() && s.x >= 0 && s.y >= 0 && s.x < width && s.y < height) {
					// The display centre is cell * 20 + 10, so this 21 px square covers the cell
					// and the line on its right and bottom; cell (2,3) fills from (40,60) through
					// (60,80), and neighbouring way cells join with no line between them.
					g.fillRect(s.getDisplayCenter().x - 10, s.getDisplayCenter().y - 10, 21, 21);
				}
			}
		}
		g.dispose();
		backgroundImage = new BackgroundImage(img);
	}

	public Context getContext() {
		return context;
	}

	public Path getPath() {
		return path;
	}

	public BackgroundImage getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * Width in cells of the canonical map
	 */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Width in pixels of the (rotated) display
	 */
	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	/**
	 * The cell at the position of the canonical map, or null
	 */
	public Cell getCell(int x, int y) {
		if (cells == null || x < 0 || y < 0 || x >= width || y >= height) {
			return null;
		}
		return cells[x][y];
	}

	/**
	 * The cell at a pixel of the context's display, or null
	 */
	public Cell getCellByDisplayLocation(int px, int py) {
		if (displayCells == null || px < 0 || py < 0) {
			return null;
		}
		// Integer division maps pixels to cells: pixel 45 is column 2, and pixel 300 of a 301 px
		// display is column 15, beyond a 15-wide array, so null.
		int x = px / 20;
		int y = py / 20;
		if (x >= displayCells.length || y >= displayCells[0].length) {
			return null;
		}
		return displayCells[x][y];
	}

	public Cell getHighlightedCell() {
		return highlightedCell;
	}

	public void setHighlightedCell(Cell cell) {
		this.highlightedCell = cell;
	}

	public void clearHighlight() {
		this.highlightedCell = null;
	}

	public void setNudgeEnabled(boolean nudgeEnabled) {
		this.nudgeEnabled = nudgeEnabled;
	}

	public boolean isNudgeEnabled() {
		return nudgeEnabled;
	}

	/**
	 * Paints the background and the highlighted cell, with the range of the tower to build on it
	 */
	public void paint(Graphics2D g, GraphicsQualities quality) {
		if (backgroundImage == null) {
			return;
		}
		backgroundImage.draw(g);
		// Read once into a local so every use below sees the same cell even if the field changes
		// meanwhile.
		Cell cell = highlightedCell;
		if (cell != null) {
			int x = (int) cell.getTranslation().getTranslateX();
			int y = (int) cell.getTranslation().getTranslateY();
			Towers toBuild = context.getTowerToBuild();
			g.setColor(cell.isBuildable() ? Color.WHITE : Color.RED);
			g.drawRect(x, y, 20, 20);
			if (toBuild != null && cell.isBuildable()) {
				int r = toBuild.getRange();
				// The circle is centred on the cell's centre, with the tower type's range as
				// radius.
				g.drawOval(x + 10 - r, y + 10 - r, 2 * r, 2 * r);
			}
		}
	}

	/**
	 * Paints the name, level and strategy of the tower on the highlighted cell
	 */
	public void paintTooltip(Graphics2D g, GraphicsQualities quality) {
		Cell cell = highlightedCell;
		Tower t = (cell != null ? cell.getTower() : null);
		if (t == null) {
			return;
		}
		String text = t.getType().getName() + " L" + t.getType().getLevel() + " - "
				+ (t.isDisabled() ? "off" : t.getStrategy().getType().getName()) + (t.getStrategy().isLocked() ? " (locked)" : "");
		g.setFont(TOOLTIP_FONT);
		int w = g.getFontMetrics().stringWidth(text) + 8;
		// w holds 4 px padding on each side; the left edge moves left so the box ends at the
		// display's right edge at most.
		int x = Math.min((int) cell.getTranslation().getTranslateX(), getDisplayWidth() - w);
		int y = (int) cell.getTranslation().getTranslateY() + 22;
		// A box 22 px below the cell's top that would pass the bottom edge goes 40 px up instead,
		// to 18 px above the cell's top.
		if (y + 16 > getDisplayHeight()) {
			y -= 40;
		}
		g.setColor(new Color(0, 0, 0, 200));
		g.fillRect(x, y, w, 16);
		g.setColor(Color.WHITE);
		g.drawString(text, x + 4, y + 12);
	}

	public void cleanUp() {
		highlightedCell = null;
		// The background image stays, so paint still draws it after cleanUp.
		cells = null;
		displayCells = null;
	}
}
