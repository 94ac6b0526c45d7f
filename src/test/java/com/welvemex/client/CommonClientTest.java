/*
 * Drives the client's start in process: the licence screen, a refused connection and a lobby
 * filled by a fake server. A listener proxy records each CommonClientListener call in calls. onEdt
 * and waitFor run checks on the Swing thread and poll until the UI catches up, and tearDown stops
 * the uplink and tick thread that the singletons keep.
 */
package com.welvemex.client;

import static org.junit.Assert.*;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.ui.common.Button;
import com.welvemex.client.ui.common.CheckBox;
import com.welvemex.client.ui.login.LicenseScreen;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.client.uplink.Uplink;
import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.client.CreateGameRequest;
import com.welvemex.common.protocol.server.GameInfoNotification;
import com.welvemex.common.protocol.server.LoginResponse;
import com.welvemex.common.protocol.server.UpdatePlayerNotification;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of the client: licence screen, login and lobby (headless of a person, on a display).
 */
public class CommonClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Names (and first arguments) of the listener calls. */
	static final List<String> calls = new CopyOnWriteArrayList<String>();

	public static CommonClientListener listener() {
		// Cleared for each new listener, so calls holds only what the current client reported.
		calls.clear();
		// Object methods are answered directly. Each listener method is recorded as its name, plus
		// ':' and its first argument when it has arguments.
		return (CommonClientListener) Proxy.newProxyInstance(CommonClientTest.class.getClassLoader(), new Class<?>[] {CommonClientListener.class},
				(p, m, a) -> m.getDeclaringClass() == Object.class ? (m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "listener")
						: calls.add(m.getName() + (a != null ? ":" + a[0] : "")));
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		// Checked exceptions from the callable are wrapped, and invokeAndWait hands them to the
		// caller wrapped again in InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		return r.get();
	}

	public static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls up to 100 times, 50 ms apart, then asserts once more so that a condition that
		// never holds fails the test.
		for (int i = 0; i < 100 && !onEdt(c); i++) Thread.sleep(50);
		assertTrue(onEdt(c));
	}

	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// Searches only the container's direct children. When text is given, the component is
			// cast to AbstractButton to compare its label.
			if (type.isInstance(k) && (text == null || text.equals(((javax.swing.AbstractButton) k).getText()))) return type.cast(k);
		}
		return null;
	}

	@After
	public void tearDown() {
		Uplink.getInstance().shutdown(false);
		CommonClient.getInstance().getTickThread().shutdown();
	}

	@Test
	public void licenceIsAskedUntilAcceptedAndCancelQuits() throws Exception {
		File cfg = new File(tmp.getRoot(), "options.ini");
		Map<String, String> args = new HashMap<String, String>();
		args.put("config", cfg.getPath());
		// The socket is closed before the client starts, which leaves a port where nothing
		// listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			args.put("server", "localhost:" + closed.getLocalPort());
		}
		CommonClient cc = CommonClient.createInstance(listener(), args);
		// initialize runs on the EDT; without an accepted licence it opens the licence screen.
		onEdt(() -> { cc.initialize(); return null; });
		LicenseScreen ls = (LicenseScreen) cc.getCurrentScreen();
		Button proceed = find(ls, Button.class, Translator.__("Proceed"));
		Button cancel = find(ls, Button.class, Translator.__("Cancel"));
		CheckBox box = find(ls, CheckBox.class, null);
		assertFalse(proceed.isEnabled());
		box.doClick();
		assertTrue(proceed.isEnabled());
		box.doClick();
		assertFalse(proceed.isEnabled());

		// Cancel ends the program (System.exit is caught here where the runtime still allows it)
		try {
			// The manager allows every check but exit, which it turns into a SecurityException. A
			// runtime that refuses a security manager throws UnsupportedOperationException here,
			// and the whole check is skipped.
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission p) {}
				public void checkExit(int status) { throw new SecurityException("exit " + status); }
			});
			try {
				cancel.doClick();
				fail("Cancel must end the program");
			} catch (SecurityException expected) {
			} finally {
				System.setSecurityManager(null);
			}
			assertTrue(calls.contains("onLogout"));
		} catch (UnsupportedOperationException noSecurityManager) {
		}
		// Cancelling left the licence unaccepted in the config file.
		assertFalse(new ClientConfig(cfg.getPath()).isLicenseAccepted());

		box.doClick();
		// Proceeding saves the acceptance and opens the lobby, which then tries the closed port.
		proceed.doClick();
		assertSame(LobbyScreen.getInstance(), cc.getCurrentScreen());
		assertTrue(new ClientConfig(cfg.getPath()).isLicenseAccepted());
		// no server there: the lobby says so
		waitFor(() -> LobbyScreen.getInstance().getChatBox().getText().contains("No connection"));

		// the next start remembers the acceptance
		cc.getTickThread().shutdown();
		// The first client's tick thread is stopped before a second client is made with the same
		// arguments.
		CommonClient next = CommonClient.createInstance(listener(), args);
		onEdt(() -> { next.initialize(); return null; });
		assertSame(LobbyScreen.getInstance(), next.getCurrentScreen());
	}

	@Test
	public void mainShowsTheWindowsRoundedWhereTheDisplayCan() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Client.main(new String[] { "-config=" + new File(tmp.getRoot(), "options.ini").getPath(), "-server=localhost:" + port });
		// Windows get a shape only where the default screen supports per-pixel translucency, and
		// each showing window must match that.
		boolean shaping = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
		int shown = 0;
		// the undecorated client and, with JavaFX, the web frame beside it
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) assertEquals(w.getClass().getName(), shaping, w.getShape() != null);
			if (w instanceof Client && w.isShowing()) shown++;
		}
		assertEquals(1, shown);
		onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
	}

	@Test
	public void logsInAndListsGamesAndPlayers() throws Exception {
		File cfg = new File(tmp.getRoot(), "options.ini");
		ClientConfig config = new ClientConfig(cfg.getPath());
		// The licence is accepted in advance, so initialize goes straight to the lobby and
		// connects.
		config.setLicenseAccepted(true);
		config.save();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		AtomicReference<String> login = new AtomicReference<String>();
		GameInfo game = new GameInfo(5L, new CreateGameRequest("Duel", "twins", Modes.VERSUS, 2, null, null, null, true, true, null), "Other");
		// The fake server reads the login line and answers with a login and three lobby updates.
		// It then blocks on a read to keep the connection open, and its errors are swallowed
		// because closing the sockets ends it.
		Thread fake = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				login.set(in.readLine());
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.println(new LoginResponse(7, "Tester", false, "en", "de", 120, 1000).compile());
				out.println(new UpdatePlayerNotification(8, "Other", "en", "us", 50, 900).compile());
				// A second update for id 7 carries 130 points, which getSelf() must reflect.
				out.println(new UpdatePlayerNotification(7, "Tester", "en", "de", 130, 1000).compile());
				out.println(new GameInfoNotification(game).compile());
				in.readLine();
			} catch (Exception ex) {
			}
		});
		fake.start();

		Map<String, String> args = new HashMap<String, String>();
		args.put("config", cfg.getPath());
		args.put("server", "localhost:" + server.getLocalPort());
		args.put("name", "Tester");
		CommonClient cc = CommonClient.createInstance(listener(), args);
		onEdt(() -> { cc.initialize(); return null; });
		waitFor(() -> LobbyScreen.getInstance().selectGame(5L) != null);
		server.close();

		// The login request carries the name from the name argument, quoted.
		assertTrue(login.get(), login.get().startsWith("LoginRequest \"Tester\""));
		assertEquals(7, cc.getClientId().intValue());
		assertFalse(cc.isPro());
		assertTrue(calls.toString(), calls.contains("onLogin:Tester"));
		assertTrue(calls.contains("onUpdatePlayer:Tester"));
		assertEquals(130, cc.getSelf().getPoints());
		// The lookup finds Other by the name other, so it ignores case.
		assertEquals(8, LobbyScreen.getInstance().getPlayerByName("other").getId());
	}
}
