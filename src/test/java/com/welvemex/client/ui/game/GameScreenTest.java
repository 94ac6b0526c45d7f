/*
 * Drives a real game screen inside a shown frame and checks that input turns into client messages:
 * a left press on a buildable cell sends a build request, a press on the built tower followed by S
 * sends a sell request, and Escape opens a confirmation whose yes button sends an exit
 * notification, stops the game and replaces the screen. Outgoing messages are captured in a list
 * through the message sender and polled for, since the UI produces them on other threads. Swing
 * work goes through onEdt, and the frame is disposed in a finally block whatever the outcome.
 */
package com.welvemex.client.ui.game;

import static com.welvemex.client.CommonClientTest.onEdt;
import static org.junit.Assert.*;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.CommonClient;
import com.welvemex.client.CommonClientTest;
import com.welvemex.client.game.Game;
import com.welvemex.client.game.PlayerContext;
import com.welvemex.client.game.grid.Cell;
import com.welvemex.client.ui.common.Button;
import com.welvemex.client.ui.common.ConfirmDialog;
import com.welvemex.client.ui.lobby.LobbyPlayer;
import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.protocol.client.BuildTowerRequest;
import com.welvemex.common.protocol.client.ClientMessage;
import com.welvemex.common.protocol.client.CreateGameRequest;
import com.welvemex.common.protocol.client.ExitGameNotification;
import com.welvemex.common.protocol.client.SellTowerRequest;
import com.welvemex.common.protocol.server.SyncUpdate;
import com.welvemex.common.protocol.server.TowerBuiltNotification;
import com.welvemex.common.service.MapDirectory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game screen turns the mouse and keys into the player's actions, and leaving asks first.
 */
public class GameScreenTest {

	/**
	 * A fresh folder per test holds the options file, so the client writes no config outside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A copy-on-write list, because messages are appended from other threads while last reads it
	 * by index.
	 */
	private final List<ClientMessage> sent = new CopyOnWriteArrayList<ClientMessage>();

	/**
	 * Polls up to 100 times with 50 ms pauses, about five seconds, scanning newest first so the
	 * latest message of the type is returned; fails with the whole list in the message if none
	 * arrives.
	 */
	private <T> T last(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (int j = sent.size() - 1; j >= 0; j--) {
				if (type.isInstance(sent.get(j))) return type.cast(sent.get(j));
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName() + " in " + sent);
	}

	/**
	 * Depth-first search for the first Button whose text equals the given text, or null; on a
	 * match inside a nested container that subtree is searched again to return it.
	 */
	private static Button find(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof Button && text.equals(((Button) k).getText())) return (Button) k;
			if (k instanceof Container && find((Container) k, text) != null) return find((Container) k, text);
		}
		return null;
	}

	/**
	 * Feeds a SyncUpdate with the round count, then calls onTick on the test thread until the
	 * game's round reaches the server round, so the game advances without a timer.
	 */
	private void ticks(Game game, int rounds) {
		game.onUplinkMessage(new SyncUpdate(rounds));
		while (game.getRoundId() < game.getServerRoundId()) game.onTick(false);
	}

	@Test
	public void mouseAndKeysActOnThePlayerContextAndLeavingAsks() throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		// The client's options file lives in the temporary folder.
		args.put("config", new File(tmp.getRoot(), "options.ini").getPath());
		CommonClient cc = CommonClient.createInstance(CommonClientTest.listener(), args);
		cc.setLogin(1, "me");
		GameInfo info = new GameInfo(7L, new CreateGameRequest("g", "Serpent", Modes.VERSUS, 2, null, null, null, true, true, null), "me");
		LobbyPlayer[] seats = { new LobbyPlayer(1, "me", "en", "de", 0, 0), new LobbyPlayer(2, "you", "en", "de", 0, 0), null, null };
		GameScreen gs = onEdt(() -> new GameScreen());
		// The game is created with the screen as its view and the shared game info.
		Game game = new Game(seats, MapDirectory.getInstance().getMap("Serpent"), gs, info, 1, null, null);
		// after the Uplink (made by the contexts) set its own sender
		ClientMessage.setSender(sent::add);
		// The frame is packed and shown so the view has a real size and receives dispatched
		// events.
		JFrame frame = onEdt(() -> {
			gs.setGame(game);
			cc.pushScreen(gs);
			JFrame f = new JFrame();
			f.add(cc);
			f.pack();
			f.setVisible(true);
			return f;
		});
		try {
			game.start();
			// 320 rounds are enough for hasStarted to become true, as the assertion below checks.
			ticks(game, 320);
			assertTrue(game.hasStarted());

			// A click on a free buildable cell builds the chosen tower there
			PlayerContext pc = game.getPlayerContext();
			pc.setTowerToBuild(Towers.GUN1);
			Cell cell = null;
			int px = 0, py = 0;
			// Samples a 16 by 16 grid of points 20 pixels apart at each cell's centre and stops at
			// the first buildable cell; i = 17 gives px = 30, py = 30.
			for (int i = 0; i < 256 && cell == null; i++) {
				px = (i % 16) * 20 + 10;
				py = (i / 16) * 20 + 10;
				Cell c = pc.getGrid().getCellByDisplayLocation(px, py);
				if (c != null && c.isBuildable()) cell = c;
			}
			GameView view = gs.getGameView();
			// The context's bounds offset cell coordinates into view coordinates, which are then
			// scaled to the shown size; for example 672 view pixels across become mx = 576.
			Rectangle b = pc.getBounds();
			// The 672x700 view is shown at 576x600
			int mx = (b.x + px) * 576 / 672, my = (b.y + py) * 600 / 700;
			onEdt(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, mx, my, 1, false, MouseEvent.BUTTON1));
				return null;
			});
			// The request must name the chosen tower type and the found cell's position.
			BuildTowerRequest btr = last(BuildTowerRequest.class);
			assertEquals(Towers.GUN1, btr.getType());
			assertEquals(cell.getPosition(), btr.getPosition());

			// Once built, a click selects it and S sells it
			game.onUplinkMessage(new TowerBuiltNotification(game.getRoundId(), pc.getIndex(), 5, Towers.GUN1, cell.getPosition(), 1, 0));
			// Two rounds let the game apply the built notification before the tower is clicked.
			ticks(game, 2);
			// The same point now hits the built tower and selects it; S then sells the selection,
			// whose id 5 comes from the notification.
			onEdt(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, mx, my, 1, false, MouseEvent.BUTTON1));
				view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_S, 's'));
				return null;
			});
			assertEquals(5, last(SellTowerRequest.class).getTowerId());

			// Escape asks; yes tells the server and stops the game, and the lobby comes back
			onEdt(() -> {
				view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
				return null;
			});
			// The dialog appears asynchronously, so all windows are polled for about five seconds
			// for a showing ConfirmDialog and its translated Yes button.
			Button yes = null;
			for (int i = 0; i < 100 && yes == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) {
					if (w instanceof ConfirmDialog && w.isShowing()) yes = find((ConfirmDialog) w, Translator.__("Yes"));
				}
			}
			// Asking alone leaves the game running.
			assertTrue(game.isRunning());
			// Copied into an effectively final local so the lambda can capture it.
			Button click = yes;
			onEdt(() -> {
				click.doClick();
				return null;
			});
			assertEquals("quit", last(ExitGameNotification.class).getReason());
			// Waits about five seconds for the screen to change before checking that the game
			// stopped.
			for (int i = 0; i < 100 && cc.getCurrentScreen() == gs; i++) Thread.sleep(50);
			assertFalse(game.isRunning());
			assertNotSame(gs, cc.getCurrentScreen());
		} finally {
			// Disposing in finally keeps a failed test from leaving the frame open.
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
