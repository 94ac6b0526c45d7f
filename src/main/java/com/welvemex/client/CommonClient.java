package com.welvemex.client;

import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.weldelor.util.tickthread.TickThread;
import com.welvemex.client.resources.ResourceUtil;
import com.welvemex.client.ui.common.ChatBox;
import com.welvemex.client.ui.common.Screen;
import com.welvemex.client.ui.login.LicenseScreen;
import com.welvemex.client.ui.lobby.LobbyPlayer;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.client.uplink.Uplink;
import com.welvemex.client.uplink.UplinkListener;
import com.welvemex.common.protocol.client.LoginRequest;
import com.welvemex.common.protocol.server.KeepAliveNotification;
import com.welvemex.common.protocol.server.LoginResponse;
import com.welvemex.common.protocol.server.ServerMessage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The 933x600 game panel inside the Client frame. It holds the screen stack, the options, the
 * tick thread and the login state, and tells its listener (the frame) about the session.
 */
public class CommonClient extends JPanel implements UplinkListener {

	private static Logger logger = Logger.getLogger(CommonClient.class.getName());

	private static final String VERSION = "1.0";

	/**
	 * The game server's port when -server names none.
	 */
	public static final int DEFAULT_PORT = 4000;

	/**
	 * The REST api's base url when -api names none.
	 */
	public static final String DEFAULT_API = "http://localhost:8080/";

	private static CommonClient instance = null;

	static {
		// Read by the widgets of ui.common.
		UIManager.put("Cursor.hand", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		UIManager.put("CheckBox.foreground", Color.LIGHT_GRAY);
		UIManager.put("CheckBox.selectedForeground", Color.WHITE);
	}

	public static CommonClient createInstance(CommonClientListener listener, Map<String, String> args) {
		instance = new CommonClient(listener, args);
		return instance;
	}

	public static CommonClient getInstance() {
		return instance;
	}

	public static String getVersion() {
		return VERSION;
	}

	private CommonClientListener listener;
	private Map<String, String> args;
	private ClientConfig config;
	private TickThread tickThread = new TickThread(50);
	private final LinkedList<Screen> screens = new LinkedList<Screen>();
	private Image iconImage = null;

	/** 0 while not logged in: no player has that id */
	private Integer clientId = 0;
	private String playerName = null;
	private LobbyPlayer self = null;
	private boolean pro = false;

	private CommonClient(CommonClientListener listener, Map<String, String> args) {
		this.listener = listener;
		this.args = new HashMap<String, String>(args);
		this.config = new ClientConfig(args.get("config"));
		setLayout(null);
		setSize(933, 600);
		setPreferredSize(getSize());
		setBackground(Screen.BACKGROUND);
		try {
			iconImage = ImageIO.read(ResourceUtil.getURL("icon.png"));
		} catch (Exception ex) {
			logger.warn("Unable to load the icon: " + ex);
			iconImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		}
	}

	/**
	 * Starts the tick thread, shows the lobby and, until the licence has been accepted, the
	 * licence screen above it; then connects and logs in.
	 */
	public void initialize() {
		tickThread.start();
		pushScreen(LobbyScreen.getInstance());
		if (config.isLicenseAccepted()) {
			connect();
		} else {
			pushScreen(new AcceptLicenseScreen());
		}
	}

	/**
	 * Connects the uplink to -server=host:port and logs in as -name.
	 */
	private void connect() {
		String server = args.containsKey("server") ? args.get("server") : "localhost:" + DEFAULT_PORT;
		int p = server.lastIndexOf(':');
		String host = p > 0 ? server.substring(0, p) : server;
		int port = DEFAULT_PORT;
		try {
			if (p > 0) port = Integer.parseInt(server.substring(p + 1));
		} catch (NumberFormatException ex) {
			logger.warn("Invalid port in -server=" + server + ", using " + DEFAULT_PORT);
		}
		String name = args.get("name");
		if (name == null || name.trim().length() == 0) name = "Guest" + (1000 + new Random().nextInt(9000));
		Uplink uplink = Uplink.getInstance();
		uplink.setListener(LobbyScreen.getInstance());
		uplink.setSessionListener(this);
		uplink.setLogin(new LoginRequest(name.trim(), VERSION));
		logger.info("Connecting to " + host + ":" + port + " as " + name);
		uplink.connect(host, port);
	}

	/**
	 * A command line argument (-key=value), or null.
	 */
	String getArgument(String key) {
		return args.get(key);
	}

	/**
	 * Shuts the uplink down and ends the program.
	 */
	public void quit() {
		Uplink.getInstance().shutdown(true);
		System.exit(0);
	}

	// ========== screens ==========

	public Screen getCurrentScreen() {
		synchronized (screens) {
			return screens.peekLast();
		}
	}

	/**
	 * Shows a screen above the current one, which is hidden until the new one is popped.
	 */
	public void pushScreen(Screen screen) {
		Screen prev;
		synchronized (screens) {
			prev = screens.peekLast();
			screens.add(screen);
		}
		if (prev != null) {
			prev.end();
			remove(prev);
		}
		show(screen);
	}

	/**
	 * Removes the current screen and shows the one below it again.
	 */
	public void popScreen() {
		Screen top, next;
		synchronized (screens) {
			if (screens.isEmpty()) return;
			top = screens.removeLast();
			next = screens.peekLast();
		}
		top.end();
		remove(top);
		if (next != null) show(next);
		else repaint();
	}

	private void show(Screen screen) {
		screen.setBounds(0, 0, getWidth(), getHeight());
		add(screen);
		screen.start();
		revalidate();
		repaint();
		screen.requestFocusInWindow();
	}

	// ========== session ==========

	public Integer getClientId() {
		return clientId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public LobbyPlayer getSelf() {
		return self;
	}

	public boolean isPro() {
		return pro;
	}

	/**
	 * Set from the server's login answer only (and by tests).
	 */
	public void setPro(boolean pro) {
		this.pro = pro;
	}

	/**
	 * Records a successful login.
	 */
	public void setLogin(int clientId, String playerName) {
		this.clientId = clientId;
		this.playerName = playerName;
		if (self == null || self.getId() != clientId) {
			self = new LobbyPlayer(clientId, playerName, null, null, 0, 0);
		}
	}

	/**
	 * The lobby calls this when the own player's entry arrives.
	 */
	public void updateSelf(LobbyPlayer player) {
		self = player;
		listener.onUpdatePlayer(player.getName(), player.getPoints(), player.getSkill());
	}

	public ClientConfig getConfig() {
		return config;
	}

	public TickThread getTickThread() {
		return tickThread;
	}

	@Override
	public void onUplinkMessage(ServerMessage m) {
		if (m instanceof LoginResponse) {
			final LoginResponse lr = (LoginResponse) m;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onLoginResponse(lr);
				}
			});
		} else if (m instanceof KeepAliveNotification) {
			listener.onKeepAlive();
		}
	}

	private void onLoginResponse(LoginResponse lr) {
		ChatBox chat = LobbyScreen.getInstance().getChatBox();
		if (lr.getClientId() == 0) {
			logger.warn("Login refused: " + lr.getName());
			chat.addNotice("yellow", Translator.__("Login refused: %reason%", "reason", lr.getName()));
			return;
		}
		self = new LobbyPlayer(lr.getClientId(), lr.getName(), lr.getLanguage(), lr.getCountry(), lr.getPoints(), lr.getSkill());
		setLogin(lr.getClientId(), lr.getName());
		pro = lr.isPro();
		logger.info("Logged in as " + playerName + " (id " + clientId + ")");
		chat.addNotice("#88cc88", Translator.__("Logged in as %name%", "name", playerName));
		listener.onLogin(playerName, null);
	}

	@Override
	public void onUplinkFailed() {
	}

	@Override
	public void onUplinkReconnected() {
	}

	@Override
	public void onUplinkShutdown() {
		clientId = 0;
		listener.onLogout();
	}

	// ========== handed on to the listener ==========

	public void onStartPlaying() {
		listener.onStartPlaying();
	}

	public void onFinishPlaying() {
		listener.onFinishPlaying();
	}

	public void displayTrayMessage(String message, String caption, TrayIcon.MessageType type) {
		listener.onTrayMessage(message, caption, type);
	}

	/**
	 * Flashes the tray icon unless the window is in front.
	 */
	public void trayFlash() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w == null || !w.isFocused()) listener.onTrayFlash();
	}

	public void openBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception ex) {
			logger.warn("Unable to open " + url + ": " + ex);
			return;
		}
		logger.warn("No desktop browser available to open " + url);
	}

	public boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public Image getIconImage() {
		return iconImage;
	}

	/**
	 * The licence as the first start shows it: Proceed records the acceptance in the options and
	 * logs in, Cancel ends the program.
	 */
	private static class AcceptLicenseScreen extends LicenseScreen {

		@Override
		public void proceed() {
			commonClient.getConfig().setLicenseAccepted(true);
			commonClient.getConfig().save();
			super.proceed();
			commonClient.connect();
		}

		@Override
		public void back() {
			commonClient.quit();
		}
	}
}
