/*
 * Each frame is drawn by another thread into a cleared back buffer taken from getDrawGraphics;
 * draw then adds the overlays and swaps that buffer with the shown frame under frameLock, and
 * paintComponent copies the shown frame, scaled and centred, onto the component. Mouse positions
 * go through toView, which undoes that same scale and offset, so input lines up with what is
 * painted. Moving the mouse highlights the cell under it in the context it falls on. Presses
 * select, build, cancel or nudge in the player's context, and keys leave, chat, toggle debug,
 * mute, pause or act on the selected tower.
 */
package com.welvemex.client.ui.game;

import com.welvemex.client.ClientConfig;
import com.welvemex.client.CommonClient;
import com.welvemex.client.game.Context;
import com.welvemex.client.game.Game;
import com.welvemex.client.game.PlayerContext;
import com.welvemex.client.game.grid.Cell;
import com.welvemex.client.game.path.Path;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.common.Point;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.client.NudgeRequest;
import com.welvemex.common.protocol.client.PauseRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Shows the contexts. The game's tick thread draws each frame into a back buffer
 * (getDrawGraphics, then draw for the overlays); the view shows the last completed frame, scaled
 * into its size. Mouse and keys become the actions of the player's context.
 */
public class GameView extends JComponent {

	private static final int WIDTH = ContextLocations.VIEW_WIDTH;
	private static final int HEIGHT = ContextLocations.VIEW_HEIGHT;
	private static final Font debugFont = new Font("Verdana", Font.PLAIN, 10);

	private GameScreen screen;

	/**
	 * Guards the swap of the two buffers against paintComponent and getLastFrame reading lastFrame
	 * at the same time.
	 */
	private final Object frameLock = new Object();
	private BufferedImage backBuffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	private BufferedImage lastFrame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	/**
	 * Not null between getDrawGraphics and the end of draw; draw disposes it and sets it back to
	 * null.
	 */
	private Graphics2D drawGraphics = null;

	/**
	 * The context whose grid shows the highlighted cell under the mouse.
	 */
	private Context highlightContext = null;

	public GameView(GameScreen screen) {
		this.screen = screen;
		// Needed for the key listener to get keys; a mouse press also requests the focus.
		setFocusable(true);

		MouseAdapter mouse = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				onMouseMoved(e);
			}

			public void mouseDragged(MouseEvent e) {
				onMouseMoved(e);
			}

			public void mouseExited(MouseEvent e) {
				// With a null context, highlight clears the grid that held the highlight and
				// forgets it.
				highlight(null, null);
			}

			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				onMousePressed(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				onKeyPressed(e);
			}
		});
	}

	/**
	 * Returns the graphics of a cleared back buffer to draw the next frame into.
	 */
	public Graphics2D getDrawGraphics() {
		if (drawGraphics != null) {
			// The last frame was not completed: it is drawn again
			drawGraphics.dispose();
		}
		// After a swap the back buffer holds the frame from two swaps ago, so it is filled black
		// before the next frame is drawn.
		drawGraphics = backBuffer.createGraphics();
		drawGraphics.setColor(Color.BLACK);
		drawGraphics.fillRect(0, 0, WIDTH, HEIGHT);
		return drawGraphics;
	}

	/**
	 * Draws the overlays (the selected tower's preview in the sidebar, the debug texts) and shows
	 * the completed frame.
	 */
	public void draw(Graphics2D g, GraphicsQualities quality) {
		// The finally block swaps and repaints even if an overlay throws, so a frame started with
		// getDrawGraphics is always shown and its graphics disposed.
		try {
			Game game = screen.getGame();
			// With no player context, no tower preview is drawn.
			PlayerContext pc = game.getPlayerContext();
			if (pc != null) {
				screen.getSidebar().drawPreview(pc, quality);
			}

			if (game.isDebugEnabled()) {
				String[] lines = {
						"Round " + game.getRoundId() + " / " + game.getServerRoundId() + ", income round " + game.getIncomeRound() + " in " + game.getIncomeCounter(),
						"Frames " + game.getFramePerSecond() + "/s (" + game.getAverageRenderTime() + " ms), updates " + game.getUpdatesPerSecond() + "/s (" + game.getAverageUpdateTime() + " ms)",
						"Queued messages " + game.getQueuedMessages().length + (game.isPaused() ? ", paused" : "") };
				g.setFont(debugFont);
				g.setColor(new Color(0, 0, 0, 160));
				// The box grows 13 pixels per line: three lines give a 45-pixel box from y 30 to
				// 75, with baselines at 43, 56 and 69.
				g.fillRect(10, 30, 420, 6 + 13 * lines.length);
				g.setColor(Color.GREEN);
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], 14, 43 + 13 * i);
				}
			}
		} finally {
			// The completed buffer becomes the shown frame and the old shown frame becomes the
			// next back buffer, so no pixels are copied.
			synchronized (frameLock) {
				BufferedImage shown = lastFrame;
				lastFrame = backBuffer;
				backBuffer = shown;
			}
			if (drawGraphics != null) {
				drawGraphics.dispose();
				drawGraphics = null;
			}
			repaint();
		}
	}

	/**
	 * Called each round.
	 */
	public void update() {
		Game game = screen.getGame();
		// The sidebar's counters and buttons follow the game once a second
		if (game != null && game.getRoundId() % 20 == 0) {
			screen.getSidebar().refreshLater();
		}
	}

	public BufferedImage getLastFrame() {
		synchronized (frameLock) {
			return lastFrame;
		}
	}

	/**
	 * A context whose game is over drops the highlight reference; in the player's own context the
	 * tower to build is cancelled.
	 */
	public void onContextGameOver(Context context) {
		if (context == highlightContext) {
			highlightContext = null;
		}
		if (context == screen.getGame().getPlayerContext()) {
			context.setTowerToBuild(null);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, getWidth(), getHeight());
		// Example: a 1000x500 component with a 500x500 frame gives s = min(2.0, 1.0) = 1.0, so the
		// frame is drawn 500x500 at x offset 250 and y offset 0.
		double s = getScale();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		synchronized (frameLock) {
			g2.drawImage(lastFrame, getOffsetX(s), getOffsetY(s), (int) (WIDTH * s), (int) (HEIGHT * s), null);
		}
	}

	/**
	 * The smaller ratio keeps the whole frame visible, with black bars on the longer side.
	 */
	private double getScale() {
		return Math.min((double) getWidth() / WIDTH, (double) getHeight() / HEIGHT);
	}

	private int getOffsetX(double s) {
		return (getWidth() - (int) (WIDTH * s)) / 2;
	}

	private int getOffsetY(double s) {
		return (getHeight() - (int) (HEIGHT * s)) / 2;
	}

	/**
	 * The view position (in the contexts' pixels) of a mouse event.
	 */
	private java.awt.Point toView(MouseEvent e) {
		// This is the inverse of painting: subtract the offset, then divide by the scale. With
		// offset 250 and s 1.0, a click at x 300 becomes view x 50.
		double s = getScale();
		return new java.awt.Point((int) ((e.getX() - getOffsetX(s)) / s), (int) ((e.getY() - getOffsetY(s)) / s));
	}

	private Context getContextAt(java.awt.Point p) {
		for (Context c : screen.getGame().getContexts()) {
			// Contexts without players are skipped, and the first context whose bounds contain the
			// point wins.
			if (c.getNumPlayers() > 0 && c.getBounds().contains(p)) {
				return c;
			}
		}
		return null;
	}

	private Cell getCellAt(Context c, java.awt.Point p) {
		Rectangle b = c.getBounds();
		// The grid takes positions relative to the context's top-left corner.
		return c.getGrid().getCellByDisplayLocation(p.x - b.x, p.y - b.y);
	}

	private void highlight(Context context, Cell cell) {
		// Only a different context's grid is cleared; in the same context, setHighlightedCell
		// replaces the cell.
		if (highlightContext != null && highlightContext != context) {
			highlightContext.getGrid().clearHighlight();
		}
		if (context != null) {
			if (cell != null) {
				context.getGrid().setHighlightedCell(cell);
			} else {
				context.getGrid().clearHighlight();
			}
		}
		highlightContext = context;
	}

	private void onMouseMoved(MouseEvent e) {
		if (screen.getGame() == null) {
			return;
		}
		java.awt.Point p = toView(e);
		Context c = getContextAt(p);
		// Contexts whose game is over get no highlight, and treating them as null clears the
		// previous one.
		if (c != null && c.isGameOver()) {
			c = null;
		}
		highlight(c, c != null ? getCellAt(c, p) : null);
	}

	private void onMousePressed(MouseEvent e) {
		Game game = screen.getGame();
		PlayerContext pc = game != null ? game.getPlayerContext() : null;
		if (pc == null) {
			return;
		}

		// A right click anywhere, even outside the player's area, cancels building and selection.
		if (SwingUtilities.isRightMouseButton(e)) {
			pc.setTowerToBuild(null);
			pc.setSelectedTower(null);
			screen.getSidebar().refreshLater();
			return;
		}

		java.awt.Point p = toView(e);
		Rectangle b = pc.getBounds();
		if (!b.contains(p)) {
			return;
		}

		// Middle button, Ctrl or Shift nudge only where the grid allows it; otherwise the click
		// falls through to a normal select or build.
		if ((SwingUtilities.isMiddleMouseButton(e) || e.isControlDown() || e.isShiftDown()) && pc.getGrid().isNudgeEnabled()) {
			// Nudge: the position goes to the server in the canonical map's pixels
			MapModel map = pc.getMap();
			Point pos = new Point(p.x - b.x, p.y - b.y);
			Path.untranslatePoint(pos, pc.getLocation(), map.getWidth() * 20 + 1, map.getHeight() * 20 + 1);
			new NudgeRequest(pos).send();
			return;
		}

		Cell cell = getCellAt(pc, p);
		if (cell == null) {
			return;
		}
		// An existing tower is selected first; an empty buildable cell is built on only while a
		// tower type is chosen; any other click clears the selection.
		Tower tower = cell.getTower();
		if (tower != null) {
			pc.setSelectedTower(tower);
		} else if (pc.getTowerToBuild() != null && cell.isBuildable()) {
			pc.buildTower(pc.getTowerToBuild(), cell);
		} else {
			pc.setSelectedTower(null);
		}
		screen.getSidebar().refreshLater();
	}

	private void onKeyPressed(KeyEvent e) {
		Game game = screen.getGame();
		if (game == null) {
			return;
		}
		PlayerContext pc = game.getPlayerContext();
		int key = e.getKeyCode();

		// Escape, Enter, F12 and M work without a player context; the keys after the pc null check
		// need one.
		if (key == KeyEvent.VK_ESCAPE) {
			screen.leave();
		} else if (key == KeyEvent.VK_ENTER) {
			screen.getChatBox().getInputBox().requestFocusInWindow();
		} else if (key == KeyEvent.VK_F12) {
			game.toggleDebug();
		} else if (key == KeyEvent.VK_M) {
			ClientConfig config = CommonClient.getInstance().getConfig();
			config.setSoundMuted(!config.isSoundMuted());
			config.save();
			if (pc != null) {
				pc.displaySoundIcon();
			}
		} else if (pc == null) {
			return;
		} else if (key == KeyEvent.VK_P) {
			// The request asks for the opposite of the current pause state and is sent only while
			// the game can be paused or unpaused.
			if (game.isPausable() || game.isUnpausable()) {
				new PauseRequest(!game.isPaused()).send();
			}
		} else if (key == KeyEvent.VK_U) {
			pc.upgradeSelectedTower();
		} else if (key == KeyEvent.VK_S) {
			pc.sellSelectedTower();
		} else if (key == KeyEvent.VK_L) {
			pc.toggleLockStrategy();
		} else if (key == KeyEvent.VK_D) {
			pc.toggleDisabled();
		} else if (key >= KeyEvent.VK_1 && key < KeyEvent.VK_1 + Sidebar.STRATEGIES.length) {
			pc.changeSelectedTowerStrategy(Sidebar.STRATEGIES[key - KeyEvent.VK_1]);
		}
		// Every key that reaches this line queues a sidebar refresh, even keys that did nothing.
		screen.getSidebar().refreshLater();
	}
}
