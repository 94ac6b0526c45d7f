/*
 * Shows the server lobby: the listed games and players, a chat box, and buttons to join, spectate,
 * load a replay or open the options dialog. Server messages arrive through onUplinkMessage on the
 * uplink's reader thread and are moved to the Swing event thread. There, handle updates the games
 * and players maps, the friend and ignore sets or the chat box, and refresh rebuilds both list
 * models from the maps in sorted order. A game start goes through startGame, which builds a
 * GameScreen and a Game and hands the uplink's listener to the game. backFromGame pops screens
 * back to the lobby and takes the listener back; getInstance keeps one lobby per CommonClient.
 */
package com.welvemex.client.ui.lobby;

import com.weldelor.components.JNLPAwareFile;
import com.weldelor.components.JNLPAwareFileChooser;
import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.welvemex.client.ClientConfig;
import com.welvemex.client.CommonClient;
import com.welvemex.client.game.Game;
import com.welvemex.client.ui.common.Button;
import com.welvemex.client.ui.common.ChatBox;
import com.welvemex.client.ui.common.CheckBox;
import com.welvemex.client.ui.common.ComboBox;
import com.welvemex.client.ui.common.Fonts;
import com.welvemex.client.ui.common.GamePopupMenu;
import com.welvemex.client.ui.common.InputDialog;
import com.welvemex.client.ui.common.PlayerPopupMenu;
import com.welvemex.client.ui.common.Screen;
import com.welvemex.client.ui.game.GameScreen;
import com.welvemex.client.uplink.Uplink;
import com.welvemex.client.uplink.UplinkListener;
import com.welvemex.common.GameConfig;
import com.welvemex.common.GameInfo;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.client.JoinGameRequest;
import com.welvemex.common.protocol.client.SpectateGameRequest;
import com.welvemex.common.protocol.server.AchievementUnlockedNotification;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.ClientLogoutNotification;
import com.welvemex.common.protocol.server.FriendOnlineNotification;
import com.welvemex.common.protocol.server.GameInfoNotification;
import com.welvemex.common.protocol.server.GameStartNotification;
import com.welvemex.common.protocol.server.GameStateNotification;
import com.welvemex.common.protocol.server.PrivateChatMessage;
import com.welvemex.common.protocol.server.ServerMessage;
import com.welvemex.common.protocol.server.UpdateFriendNotification;
import com.welvemex.common.protocol.server.UpdateIgnoreNotification;
import com.welvemex.common.protocol.server.UpdatePlayerNotification;
import com.welvemex.common.replay.ReplayPlayer;
import com.welvemex.common.replay.ReplayReader;
import com.welvemex.common.service.MapDirectory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * The lobby: the games and players the server lists, the chat, options and replays. It is the
 * uplink's listener while no game runs, and starts a game when the server says so.
 */
public class LobbyScreen extends Screen implements UplinkListener {

	private static Logger logger = Logger.getLogger(LobbyScreen.class.getName());

	/**
	 * Replaced by getInstance when the CommonClient changes; updateOptions reads it without the
	 * lock, so before the first getInstance it sees null and does nothing.
	 */
	private static LobbyScreen instance = null;

	/**
	 * Lower-case names from UpdateFriendNotification / UpdateIgnoreNotification.
	 */
	private static final Set<String> friends = ConcurrentHashMap.newKeySet();
	/**
	 * Both sets are static, so they outlive a lobby that getInstance replaces; concurrent sets let
	 * isIgnored read from any thread while handle changes them on the event thread.
	 */
	private static final Set<String> ignored = ConcurrentHashMap.newKeySet();

	/**
	 * Returns the lobby of the current CommonClient.
	 */
	public static synchronized LobbyScreen getInstance() {
		// A new lobby is built when none exists or when the current CommonClient is not the one
		// recorded in owner; the old lobby's maps and list models stay behind with it.
		if (instance == null || instance.owner != CommonClient.getInstance()) {
			instance = new LobbyScreen();
		}
		return instance;
	}

	/**
	 * Applies the options to the lobby again and refreshes its lists.
	 */
	public static void updateOptions() {
		// The field is copied once so the Runnable refreshes the lobby that existed at this call,
		// even if getInstance replaces it first; refresh touches Swing models, hence invokeLater.
		final LobbyScreen ls = instance;
		if (ls != null) SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ls.refresh();
			}
		});
	}

	public static boolean isIgnored(String name) {
		// Names are lower-cased both here and where handle fills the set, so the check ignores
		// case; a null name gives false.
		return name != null && ignored.contains(name.toLowerCase());
	}

	private final CommonClient owner;
	/**
	 * Keyed by game id; GameInfoNotification and onGameStart add or replace entries, and
	 * onUplinkFailed clears them all.
	 */
	private final Map<Long, GameInfo> games = new ConcurrentHashMap<Long, GameInfo>();
	/**
	 * Keyed by client id; UpdatePlayerNotification replaces an entry, ClientLogoutNotification
	 * removes it and onUplinkFailed clears all.
	 */
	private final Map<Integer, LobbyPlayer> players = new ConcurrentHashMap<Integer, LobbyPlayer>();
	/**
	 * The maps hold the data; refresh copies them into these models, which are what the two lists
	 * show.
	 */
	private final DefaultListModel<GameInfo> gameModel = new DefaultListModel<GameInfo>();
	private final DefaultListModel<LobbyPlayer> playerModel = new DefaultListModel<LobbyPlayer>();
	private final JList<GameInfo> gameList = new JList<GameInfo>(gameModel);
	private final JList<LobbyPlayer> playerList = new JList<LobbyPlayer>(playerModel);
	private final ChatBox chatBox = new ChatBox(600, 245);

	private LobbyScreen() {
		// Records the client this lobby belongs to, which getInstance compares with
		// CommonClient.getInstance().
		owner = commonClient;
		add(Fonts.getFrameTitle(Translator.__("Lobby"), 5));
		// The label x positions match the list columns that addList builds: games at x=20 (600
		// wide), players at x=640 (273 wide).
		addLabel(Translator.__("Games"), 20);
		addLabel(Translator.__("Players"), 640);

		gameList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				// Renders the text from describe rather than GameInfo itself; html.disable keeps
				// Swing from rendering a game name that starts with <html> as HTML.
				super.getListCellRendererComponent(list, describe((GameInfo) value), index, selected, focus);
				putClientProperty("html.disable", Boolean.TRUE);
				// Started games are greyed out, except when selected, so the selection colours
				// stay readable.
				if (!selected && ((GameInfo) value).hasStarted()) setForeground(Color.GRAY);
				return this;
			}
		});
		gameList.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// locationToIndex returns the nearest cell even for a click below the last item
				// and -1 only for an empty list, so this check guards just the empty case.
				int i = gameList.locationToIndex(e.getPoint());
				if (i < 0) return;
				// The press selects first, so the right-click menu and the double-click join both
				// act on the pressed game.
				gameList.setSelectedIndex(i);
				if (SwingUtilities.isRightMouseButton(e)) {
					try {
						new GamePopupMenu(gameModel.get(i), null).show(gameList, e.getX(), e.getY());
					} catch (Exception ex) {
						// Any error while building or showing the menu is logged, so the press
						// does not throw on the event thread.
						logger.warn("Unable to open the game menu: " + ex);
					}
				} else if (e.getClickCount() == 2) {
					// Joins with no password, so request asks for one when the game has one.
					joinSelectedGame(null);
				}
			}
		});
		addList(gameList, 20, 600);

		playerList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				LobbyPlayer p = (LobbyPlayer) value;
				// Friends get a trailing asterisk; the name is lower-cased as in the friends set.
				// A friend named Ann with 120 points shows as "Ann (120) *".
				String text = p.getName() + " (" + p.getPoints() + ")" + (friends.contains(p.getName().toLowerCase()) ? " *" : "");
				super.getListCellRendererComponent(list, text, index, selected, focus);
				putClientProperty("html.disable", Boolean.TRUE);
				return this;
			}
		});
		playerList.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int i = playerList.locationToIndex(e.getPoint());
				// Only the right button opens a menu; left clicks keep the list's own selection
				// handling.
				if (i < 0 || !SwingUtilities.isRightMouseButton(e)) return;
				playerList.setSelectedIndex(i);
				new PlayerPopupMenu(playerModel.get(i), chatBox.getInputBox()).show(playerList, e.getX(), e.getY());
			}
		});
		addList(playerList, 640, 273);

		chatBox.setLocation(20, 345);
		add(chatBox);

		// The buttons run down the player column at x=640, 35 px apart from y=345, beside the chat
		// box.
		addButton(Translator.__("Join game"), 345, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				joinSelectedGame(null);
			}
		});
		addButton(Translator.__("Spectate"), 380, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spectateSelectedGame(null);
			}
		});
		addButton(Translator.__("Load replay"), 415, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadReplay();
			}
		});
		addButton(Translator.__("Options"), 450, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openOptions();
			}
		});
	}

	private void addLabel(String text, int x) {
		JLabel label = new JLabel(text);
		label.setForeground(Color.LIGHT_GRAY);
		// All labels sit at y=45, just above the lists, which start at y=65.
		label.setBounds(x, 45, 200, 20);
		add(label);
	}

	private void addList(JList<?> list, int x, int width) {
		list.setBackground(Color.BLACK);
		list.setForeground(Color.LIGHT_GRAY);
		JScrollPane scroller = new JScrollPane(list);
		scroller.setBorder(new LineBorder(Color.GRAY, 1));
		// Each list sits in a scroll pane 270 px high from y=65, so it ends at y=335, above the
		// chat box at y=345.
		scroller.setBounds(x, 65, width, 270);
		add(scroller);
	}

	private void addButton(String text, int y, ActionListener action) {
		Button button = new Button(text);
		button.setBounds(640, y, 273, 25);
		button.addActionListener(action);
		add(button);
	}

	private static String describe(GameInfo game) {
		// A game with no mode shows "?". A game "Duel" on map "Hills" with 1 of 2 players and a
		// password reads "Duel  -  Hills  -  <mode>  -  1/2  -  <state>  (password)".
		return game.getName() + "  -  " + game.getMapname() + "  -  " + (game.getMode() != null ? game.getMode().getName() : "?")
				+ "  -  " + game.getNumPlayers() + "/" + game.getMaxPlayers() + "  -  " + game.getState()
				+ (game.hasPassword() ? "  (" + Translator.__("password") + ")" : "");
	}

	public ChatBox getChatBox() {
		return chatBox;
	}

	public LobbyPlayer getPlayerByName(String name) {
		// A linear search that ignores case; it returns null when nobody matches, including for a
		// null name, since equalsIgnoreCase(null) is false.
		for (LobbyPlayer p : players.values()) {
			if (p.getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	/**
	 * Selects a listed game; null if it is not listed.
	 */
	public GameInfo selectGame(Long id) {
		// A null id throws NullPointerException, as ConcurrentHashMap rejects null keys; a listed
		// game is also scrolled into view.
		GameInfo game = games.get(id);
		if (game != null) gameList.setSelectedValue(game, true);
		return game;
	}

	public void joinSelectedGame(String password) {
		// Acts on the current selection; request sends nothing when no game is selected.
		request(gameList.getSelectedValue(), password, false);
	}

	public void spectateSelectedGame(String password) {
		request(gameList.getSelectedValue(), password, true);
	}

	/**
	 * Sends the join or spectate request; a game with a password and none given asks for it
	 * first (on its own thread, as InputDialog blocks).
	 */
	private void request(final GameInfo game, String password, final boolean spectate) {
		if (game == null) return;
		// The dialog opens only for a null password on a password game; any non-null password is
		// sent as given, without asking.
		if (password == null && game.hasPassword()) {
			new Thread("Password request") {
				@Override
				public void run() {
					String pw = InputDialog.showDialog(LobbyScreen.this, Translator.__("Please enter the password:"));
					// Cancelling the dialog returns null and sends nothing. send runs on this
					// helper thread and ends in Uplink.send, which serialises writes under its own
					// lock.
					if (pw != null) send(game, pw, spectate);
				}
			}.start();
		} else {
			send(game, password, spectate);
		}
	}

	private static void send(GameInfo game, String password, boolean spectate) {
		if (spectate) {
			// Both requests carry the game id, unboxed from its Long, and the password, which is
			// null for a game without one.
			new SpectateGameRequest(game.getId().longValue(), password).send();
		} else {
			new JoinGameRequest(game.getId().longValue(), password).send();
		}
	}

	public void addQuietChatMessage(ChatMessage cm) {
		chatBox.addMessage(cm);
	}

	public void addQuietAchievement(AchievementUnlockedNotification aun) {
		chatBox.addAchievementUnlock(aun, true);
	}

	/**
	 * Builds the game screen and the game and shows them; a live game (no replay reader) becomes
	 * the uplink's listener.
	 */
	private void startGame(LobbyPlayer[] seats, MapModel map, GameInfo info, long seed, GameConfig config, ReplayReader reader) {
		// The screen and the game refer to each other, so the game is built with the screen, then
		// set on it before the screen is pushed.
		GameScreen gs = new GameScreen();
		Game g = new Game(seats, map, gs, info, seed, config, reader);
		gs.setGame(g);
		commonClient.pushScreen(gs);
		// The listener changes before g.start(), so messages that arrive once the game runs reach
		// the game; a replay has a reader, so the lobby stays the listener.
		if (reader == null) Uplink.getInstance().setListener(g);
		g.start();
	}

	/**
	 * Back from a stopped game: shows the lobby and makes it the uplink's listener again.
	 */
	public void backFromGame() {
		// Pops every screen above the lobby, stopping early if the stack empties (current screen
		// null) before the lobby is reached.
		while (commonClient.getCurrentScreen() != null && commonClient.getCurrentScreen() != this) {
			commonClient.popScreen();
		}
		// Takes the listener back from the game; updateOptions then refreshes the lists on a later
		// pass of the event thread.
		Uplink.getInstance().setListener(this);
		updateOptions();
	}

	private void loadReplay() {
		JNLPAwareFile file = JNLPAwareFileChooser.openFile("./replays", new String[] {"ctdr"});
		// Null means the chooser was cancelled, so nothing happens.
		if (file == null) return;
		InputStream in = null;
		try {
			in = file.getInputStream();
			ReplayReader reader = new ReplayReader(in);
			ReplayPlayer[] rp = reader.getPlayers();
			LobbyPlayer[] seats = new LobbyPlayer[4];
			// A replay fills four seats and leaves empty ones null; getPlayers must return at
			// least four entries, as a shorter array throws into the catch below, which reports
			// the error in the chat.
			for (int i = 0; i < 4; i++) {
				if (rp[i] != null) {
					seats[i] = new LobbyPlayer(rp[i].getId(), rp[i].getName(), rp[i].getLanguage(), rp[i].getCountry(), rp[i].getPoints(), rp[i].getSkill());
				}
			}
			// The map is looked up by name in the local map directory; an unknown name closes the
			// stream and stops with a notice instead of starting a game.
			MapModel map = MapDirectory.getInstance().getMap(reader.getInfo().getMapname());
			if (map == null) {
				chatBox.addNotice("yellow", Translator.__("Unknown map: %map%", "map", reader.getInfo().getMapname()));
				in.close();
				return;
			}
			// On success the stream stays open, since the reader that reads from it goes to the
			// game; the non-null reader makes startGame keep the lobby as the uplink's listener.
			startGame(seats, map, reader.getInfo(), reader.getSeed(), null, reader);
		} catch (Exception ex) {
			logger.warn("Unable to load replay", ex);
			// Errors while closing are dropped, so the notice below still shows.
			try { if (in != null) in.close(); } catch (Exception ex2) { }
			chatBox.addNotice("yellow", Translator.__("Unable to load the replay: %error%", "error", ex.toString()));
		}
	}

	/**
	 * Opens the options dialog; Save stores them in the options file.
	 */
	public void openOptions() {
		// The dialog changes the live config object only on Save; Cancel disposes of the dialog
		// without touching it.
		final ClientConfig config = commonClient.getConfig();
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), Translator.__("Options"));
		dialog.setLayout(null);
		dialog.setResizable(false);
		dialog.getContentPane().setBackground(Screen.BACKGROUND);
		// The preferred size is set on the content pane, so pack fits the window to 360x270 of
		// content; with the null layout every child's bounds must fit inside it, and the buttons
		// end at y=250.
		dialog.getContentPane().setPreferredSize(new Dimension(360, 270));

		final ComboBox quality = new ComboBox();
		for (GraphicsQualities q : GraphicsQualities.values()) quality.addItem(q);
		quality.setSelectedItem(config.getGraphicsQuality());
		quality.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				// Shows each quality's getName instead of the enum constant's name; every item is
				// a GraphicsQualities, so the cast holds.
				return super.getListCellRendererComponent(list, ((GraphicsQualities) value).getName(), index, selected, focus);
			}
		});
		addOption(dialog, Translator.__("Graphics quality"), quality, "quality", 10);

		final ComboBox position = new ComboBox();
		position.addItem(Translator.__("No preference"));
		// Index 0 is "No preference" and combo indices 1 to 4 hold ContextLocations 0 to 3, so the
		// stored playing position is the combo index: 2 means TOPRIGHT.
		for (int i = 0; i < 4; i++) position.addItem(ContextLocations.forIndex(i).name());
		position.setSelectedIndex(config.getPlayingPosition());
		// The playing position and replays are PRO features (Game uses them only for PRO players).
		position.setEnabled(commonClient.isPro());
		addOption(dialog, Translator.__("Playing position (PRO)"), position, "position", 45);

		final CheckBox interpolation = addCheck(dialog, Translator.__("Smooth graphics (interpolation)"), config.isUseInterpolation(), "interpolation", 85);
		final CheckBox muted = addCheck(dialog, Translator.__("Mute sound"), config.isSoundMuted(), "soundMuted", 115);
		final CheckBox hovered = addCheck(dialog, Translator.__("Shortcuts act on the hovered tower"), config.isHoveredShortcuts(), "hoveredShortcuts", 145);
		final CheckBox replays = addCheck(dialog, Translator.__("Record replays (PRO)"), config.isRecordReplay(), "recordReplay", 175);
		// Without PRO the box shows the stored value but cannot be changed, and Save writes that
		// same value back.
		replays.setEnabled(commonClient.isPro());

		Button save = new Button(Translator.__("Save"));
		save.setBounds(70, 225, 100, 25);
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every option is written back, then config.save stores them; updateOptions then
				// re-renders the lists with the new settings, and the dialog closes.
				config.setGraphicsQuality((GraphicsQualities) quality.getSelectedItem());
				config.setPlayingPosition(position.getSelectedIndex());
				config.setUseInterpolation(interpolation.isSelected());
				config.setSoundMuted(muted.isSelected());
				config.setHoveredShortcuts(hovered.isSelected());
				config.setRecordReplay(replays.isSelected());
				config.save();
				updateOptions();
				dialog.dispose();
			}
		});
		dialog.add(save);
		Button cancel = new Button(Translator.__("Cancel"));
		cancel.setBounds(190, 225, 100, 25);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.add(cancel);

		dialog.pack();
		dialog.setLocationRelativeTo(this);
		// JDialog(Window, String) is modeless, so openOptions returns at once and the lobby stays
		// usable while the dialog is open.
		dialog.setVisible(true);
	}

	private static void addOption(JDialog dialog, String text, ComboBox box, String name, int y) {
		JLabel label = new JLabel(text);
		label.setForeground(Color.LIGHT_GRAY);
		// Labels fill a 160 px column at x=15 and controls start at x=180, 165 wide, ending at
		// 180+165=345 within the 360 px content width.
		label.setBounds(15, y, 160, 25);
		dialog.add(label);
		box.setName(name);
		box.setBounds(180, y, 165, 25);
		dialog.add(box);
	}

	private static CheckBox addCheck(JDialog dialog, String text, boolean selected, String name, int y) {
		CheckBox box = new CheckBox(text);
		box.setSelected(selected);
		box.setName(name);
		// A check box spans the full row from x=15, 330 wide, and also ends at x=345.
		box.setBounds(15, y, 330, 25);
		dialog.add(box);
		return box;
	}

	private void refresh() {
		// The selection is saved first because clearing the model drops it.
		GameInfo selected = gameList.getSelectedValue();
		List<GameInfo> g = new ArrayList<GameInfo>(games.values());
		// Games follow GameInfo's natural order; players are sorted below by name, ignoring case.
		Collections.sort(g);
		gameModel.clear();
		for (GameInfo game : g) gameModel.addElement(game);
		// Reselects by id rather than by object, since the map may now hold a newer GameInfo for
		// the same game.
		if (selected != null) gameList.setSelectedValue(games.get(selected.getId()), false);

		List<LobbyPlayer> p = new ArrayList<LobbyPlayer>(players.values());
		p.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		playerModel.clear();
		for (LobbyPlayer player : p) playerModel.addElement(player);
		repaint();
	}

	// ========== UplinkListener ==========

	/**
	 * Handles a message on the EDT. A game start is handled before the uplink reads on, so the
	 * game's messages reach the game.
	 */
	@Override
	public void onUplinkMessage(final ServerMessage m) {
		// On the event thread a message is handled at once. Off it, a game start waits in
		// invokeAndWait, so the uplink thread reads no further line until startGame has made the
		// game the listener. Other messages are queued with invokeLater, which runs them in
		// arrival order.
		if (SwingUtilities.isEventDispatchThread()) {
			handle(m);
		} else if (m instanceof GameStartNotification) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						handle(m);
					}
				});
			} catch (Exception ex) {
				// If the wait is interrupted or handle throws, the error is logged and the uplink
				// thread reads on.
				logger.error("Unable to start the game", ex);
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handle(m);
				}
			});
		}
	}

	private void handle(ServerMessage m) {
		if (m instanceof GameInfoNotification) {
			GameInfo game = ((GameInfoNotification) m).getInfo();
			// A notification for a known id replaces the earlier entry.
			games.put(game.getId(), game);
			refresh();
		} else if (m instanceof UpdatePlayerNotification) {
			UpdatePlayerNotification upn = (UpdatePlayerNotification) m;
			LobbyPlayer p = new LobbyPlayer(upn.getId(), upn.getName(), upn.getLanguage(), upn.getCountry(), upn.getPoints(), upn.getSkill());
			players.put(p.getId(), p);
			Integer self = commonClient.getClientId();
			// When the update describes this client, CommonClient gets the new data too; a null
			// client id skips this.
			if (self != null && self.intValue() == p.getId()) commonClient.updateSelf(p);
			refresh();
		} else if (m instanceof ClientLogoutNotification) {
			ClientLogoutNotification cln = (ClientLogoutNotification) m;
			// The leave line shows only when the player was listed, so a repeated logout adds
			// none; refresh runs either way.
			if (players.remove(cln.getId()) != null) chatBox.addLeave(cln.getName());
			refresh();
		} else if (m instanceof UpdateFriendNotification) {
			UpdateFriendNotification ufn = (UpdateFriendNotification) m;
			if (ufn.isFriend()) friends.add(ufn.getName().toLowerCase());
			else friends.remove(ufn.getName().toLowerCase());
			// Refreshes because the asterisk in the player list depends on the friends set.
			refresh();
		} else if (m instanceof UpdateIgnoreNotification) {
			UpdateIgnoreNotification uin = (UpdateIgnoreNotification) m;
			// No refresh follows, as the lists do not show ignores.
			if (uin.isIgnored()) ignored.add(uin.getName().toLowerCase());
			else ignored.remove(uin.getName().toLowerCase());
		} else if (m instanceof ChatMessage) {
			ChatMessage cm = (ChatMessage) m;
			chatBox.addMessage(cm);
			// A private message flashes the tray unless this client wrote it, comparing names
			// case-insensitively.
			if (cm instanceof PrivateChatMessage && !cm.getName().equalsIgnoreCase(commonClient.getPlayerName())) commonClient.trayFlash();
		} else if (m instanceof FriendOnlineNotification) {
			chatBox.addFriendOnline(((FriendOnlineNotification) m).getName());
		} else if (m instanceof AchievementUnlockedNotification) {
			chatBox.addAchievementUnlock((AchievementUnlockedNotification) m, false);
		} else if (m instanceof GameStateNotification) {
			GamePopupMenu.processGameStateNotification((GameStateNotification) m);
		} else if (m instanceof GameStartNotification) {
			onGameStart((GameStartNotification) m);
		} else {
			// Any other message type is only logged.
			logger.warn("Unable to handle message: " + m);
		}
	}

	/**
	 * The server starts a game for this client, as a player or a spectator.
	 */
	private void onGameStart(GameStartNotification gsn) {
		GameInfo info = gsn.getInfo();
		// The game is recorded and listed first, so the lobby shows it even when the map lookup
		// below stops the start.
		games.put(info.getId(), info);
		refresh();
		LobbyPlayer[] seats = new LobbyPlayer[4];
		for (int i = 0; i < 4; i++) {
			int id = gsn.getSeats()[i];
			// A seat id of 0 leaves that seat empty.
			if (id == 0) continue;
			seats[i] = players.get(id);
			if (seats[i] == null) {
				// not (yet) listed: known by the game's slot name only
				String name = info.getPlayerName(i);
				// An unlisted player with no slot name shows as "#" and the id: id 42 gives "#42".
				seats[i] = new LobbyPlayer(id, name != null ? name : "#" + id, null, null, 0, 0);
			}
		}
		MapModel map = MapDirectory.getInstance().getMap(gsn.getMapname());
		if (map == null) {
			logger.error("Unknown map " + gsn.getMapname() + ": unable to start " + info.getName());
			chatBox.addNotice("yellow", Translator.__("Unknown map: %map%", "map", gsn.getMapname()));
			return;
		}
		commonClient.trayFlash();
		// the map that is played (a "Random" game names it here), as a replay must name it
		info.setMapname(gsn.getMapname());
		// a replay that still plays stops as leaving it does, and its screen goes
		Game replay = Game.getRunningInstance();
		if (replay != null && replay.isReplay()) replay.stop(true);
		// backFromGame pops any replay screen and briefly makes the lobby the listener, and
		// startGame then hands the listener to the new game. The uplink thread is blocked in
		// invokeAndWait throughout, so no message arrives in between.
		backFromGame();
		startGame(seats, map, info, gsn.getSeed(), gsn.getConfig(), null);
	}

	@Override
	public void onUplinkFailed() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Both lists are emptied, as they no longer reflect the server while the
				// connection is down.
				games.clear();
				players.clear();
				refresh();
				// RETRY_INTERVAL is in milliseconds; 5000 / 1000 puts 5 seconds in the notice.
				chatBox.addNotice("yellow", Translator.__("No connection to the game server at %address%. Trying again every %seconds% seconds...",
						"address", Uplink.getInstance().getAddress(), "seconds", (Uplink.RETRY_INTERVAL / 1000) + ""));
			}
		});
	}

	@Override
	public void onUplinkReconnected() {
		chatBox.addNotice("#88cc88", Translator.__("Connected to the game server again."));
	}

	@Override
	public void onUplinkShutdown() {
		chatBox.addNotice("yellow", Translator.__("Disconnected from the game server."));
	}
}
