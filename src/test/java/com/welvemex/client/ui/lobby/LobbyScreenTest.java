/*
 * Two lobby tests. The first opens the options dialog through the lobby, changes the quality,
 * playing position and four check boxes, saves, and reads the file back through a new ClientConfig
 * to check that each value was stored. The second makes the lobby know a game and a second player,
 * starts that game, then connects the uplink to a port with nothing listening and waits until the
 * lobby lists neither the game nor the player.
 */
package com.welvemex.client.ui.lobby;

import static org.junit.Assert.*;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.ClientConfig;
import com.welvemex.client.CommonClient;
import com.welvemex.client.CommonClientTest;
import com.welvemex.client.uplink.Uplink;
import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.client.CreateGameRequest;
import com.welvemex.common.protocol.server.GameInfoNotification;
import com.welvemex.common.protocol.server.GameStartNotification;
import com.welvemex.common.protocol.server.UpdatePlayerNotification;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LobbyScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Depth-first search matching a component's name or, for buttons, their text; returns the
	 * first match or null, searching a matching subtree twice.
	 */
	private static Component find(Container c, String name) {
		for (Component k : c.getComponents()) {
			if (name.equals(k.getName()) || (k instanceof AbstractButton && name.equals(((AbstractButton) k).getText()))) return k;
			if (k instanceof Container && find((Container) k, name) != null) return find((Container) k, name);
		}
		return null;
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		// The sub folder is not created by the test, so saving writes into a folder that does not
		// exist yet.
		File cfg = new File(tmp.getRoot(), "sub/options.ini");
		Map<String, String> args = new HashMap<String, String>();
		args.put("config", cfg.getPath());
		CommonClient cc = CommonClient.createInstance(CommonClientTest.listener(), args);
		cc.setPro(true);
		LobbyScreen lobby = LobbyScreen.getInstance();
		// The dialog is found among all windows by its translated title while on the event thread;
		// null if none is showing.
		JDialog dialog = CommonClientTest.onEdt(() -> {
			lobby.openOptions();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && Translator.__("Options").equals(((JDialog) w).getTitle())) return (JDialog) w;
			}
			return null;
		});
		CommonClientTest.onEdt(() -> {
			((JComboBox<?>) find(dialog, "quality")).setSelectedItem(GraphicsQualities.LOW);
			((JComboBox<?>) find(dialog, "position")).setSelectedIndex(3);
			// Each click toggles a check box once; the reads below expect interpolation off and
			// the other three on.
			for (String box : new String[] {"interpolation", "soundMuted", "hoveredShortcuts", "recordReplay"}) ((AbstractButton) find(dialog, box)).doClick();
			((AbstractButton) find(dialog, Translator.__("Save"))).doClick();
			return null;
		});
		// Saving closes the dialog and disposes it.
		assertFalse(dialog.isDisplayable());

		// A separate ClientConfig on the same path reads the saved values back.
		ClientConfig read = new ClientConfig(cfg.getPath());
		assertEquals(GraphicsQualities.LOW, read.getGraphicsQuality());
		assertEquals(3, read.getPlayingPosition());
		assertFalse(read.isUseInterpolation());
		assertTrue(read.isSoundMuted());
		assertTrue(read.isHoveredShortcuts());
		assertTrue(read.isRecordReplay());
	}

	@Test
	public void connectionFailureDuringAGameClearsTheLists() throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		args.put("config", new File(tmp.getRoot(), "options.ini").getPath());
		CommonClient cc = CommonClient.createInstance(CommonClientTest.listener(), args);
		cc.setLogin(1, "p1");
		LobbyScreen lobby = LobbyScreen.getInstance();
		CommonClientTest.onEdt(() -> { cc.pushScreen(lobby); return null; });
		GameInfo info = new GameInfo(5L, new CreateGameRequest("Duel", "Twins", Modes.VERSUS, 2, null, null, null, true, true, null), "p1");
		// The second player and the game become known to the lobby before the start.
		lobby.onUplinkMessage(new UpdatePlayerNotification(2, "p2", "en", "de", 0, 0));
		lobby.onUplinkMessage(new GameInfoNotification(info));
		// the game starts and is the uplink's listener
		lobby.onUplinkMessage(new GameStartNotification(info, null, "Twins", 42L, new int[] {1, 2, 0, 0}));
		// Both are listed while the game runs.
		assertTrue(CommonClientTest.onEdt(() -> lobby.selectGame(5L) != null && lobby.getPlayerByName("p2") != null));

		// Binding port 0 picks a free port, and closing the socket at once leaves that port with
		// no listener, so the connection fails.
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Uplink.getInstance().connect("localhost", port);
		try {
			// waitFor polls until both the game and the player have been removed.
			CommonClientTest.waitFor(() -> lobby.selectGame(5L) == null && lobby.getPlayerByName("p2") == null);
		} finally {
			// Shuts the uplink down even when the wait fails.
			Uplink.getInstance().shutdown(false);
		}
	}
}
