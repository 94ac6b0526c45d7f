/*
 * Fills a menu with actions for one lobby game, but only while the current screen is a
 * LobbyScreen; otherwise append returns false and the constructor turns that into an exception.
 * Items depend on the game: the join, spectate and live-replay entries follow the game's
 * permission checks, ended games with a key get a statistics link, and running games get a state
 * submenu. That submenu sends a state request when first opened. The static selectedGame and
 * selectedGameMenu record which submenu is open, so processGameStateNotification can fill it when
 * the server's reply arrives.
 */
package com.welvemex.client.ui.common;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.CommonClient;
import com.welvemex.client.ui.lobby.LobbyPlayer;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.common.GameInfo;
import com.welvemex.common.protocol.client.GameStateRequest;
import com.welvemex.common.protocol.server.GameStateNotification;
import com.welvemex.common.service.MapDirectory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A pop up menu which displays info about a game.
 */

public class GamePopupMenu extends JPopupMenu {

	private static CommonClient commonClient = CommonClient.getInstance();
	/**
	 * Shared by every instance. Only the most recently opened state submenu is tracked, and both
	 * fields are cleared when it closes, so late replies are dropped.
	 */
	private static GameInfo selectedGame = null;
	private static JMenu selectedGameMenu = null;

	public static boolean append(final GameInfo game, final String password, JComponent toMenu) {
		if (!(commonClient.getCurrentScreen() instanceof LobbyScreen))
			return false;
		final LobbyScreen ls = (LobbyScreen) commonClient.getCurrentScreen();

		String name = game.getName();
		// Example: a 25-character name becomes its first 19 characters plus "..", while names of
		// up to 20 characters stay whole.
		if (name.length() > 20)
			name = name.substring(0, 19) + "..";
		JMenuItem item = new JMenuItem(name);
		item.setEnabled(false);
		// Keeps Swing from rendering a game name that starts with <html> as HTML.
		item.putClientProperty("html.disable", Boolean.TRUE);
		toMenu.add(item);

		if (game.mayJoin(commonClient.getSelf().getSkill())) {
			item = new JMenuItem(Translator.__("Join game"));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The action runs only when ls.selectGame returns non-null for this game's
						// id at click time.
						if (ls.selectGame(game.getId()) != null) {
							ls.joinSelectedGame(password);
						}
					}
				});
			toMenu.add(item);
		}

		if (game.maySpectate()) {
			item = new JMenuItem(Translator.__("Spectate"));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (ls.selectGame(game.getId()) != null) {
							ls.spectateSelectedGame(password);
						}
					}
				});
			toMenu.add(item);
		}

		if (game.mayAttach(commonClient.isPro())) {
			item = new JMenuItem(Translator.__("Load live replay"));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (ls.selectGame(game.getId()) != null) {
							ls.spectateSelectedGame(password);
						}
					}
				});
			toMenu.add(item);
		}

		if (game.hasEnded() && (game.getKey() != null)) {
			item = new JMenuItem(Translator.__("Open statistics"));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						commonClient.openBrowser("http://www.game-site.example/games/"+game.getKey());
					}
				});
			toMenu.add(item);
		} else if (game.hasStarted() && !game.hasEnded()) {
			final JMenu stateMenu = new JMenu(Translator.__("Game state"));
			stateMenu.addMenuListener(new MenuListener() {
					// Kept per submenu, so the request is sent only once; reopening shows whatever
					// the last reply put there.
					boolean done = false;
					public void menuSelected(MenuEvent e) {
						GamePopupMenu.selectedGame = game;
						GamePopupMenu.selectedGameMenu = stateMenu;
						if (!done) {
							done = true;
							(new GameStateRequest(game.getId().longValue())).send();
						}
					}
	  
					public void menuDeselected(MenuEvent e) {
						GamePopupMenu.selectedGame = null;
						GamePopupMenu.selectedGameMenu = null;
					}
	  
	  
					public void menuCanceled(MenuEvent e) {
						GamePopupMenu.selectedGame = null;
						GamePopupMenu.selectedGameMenu = null;
					}
				});
			toMenu.add(stateMenu);
		}

		// Random maps get no map submenu.
		if (!MapDirectory.getInstance().isRandomMap(game.getMapname())) {
			JMenu menu = new JMenu(Translator.__("Map"));
			MapPopupMenu.append(game.getMapname(), menu);
			toMenu.add(menu);
		}

		JMenu menu = new JMenu(Translator.__("Players"));
		// There are four player slots; empty slots and names not found in the lobby are skipped.
		for (int i=0; i<4; i++) {
			String pname = game.getPlayerName(i);
			if (pname != null) {
				LobbyPlayer p = ls.getPlayerByName(pname);
				if (p != null) {
					PlayerPopupMenu.append(p, ls.getChatBox().getInputBox(), menu);
				}
			}
		}
		toMenu.add(menu);
		return true;
	}

	public static void processGameStateNotification(GameStateNotification gsn) {
		GameInfo game = GamePopupMenu.selectedGame;
		JMenu menu = GamePopupMenu.selectedGameMenu;
		// Replies for other games, or replies arriving after the submenu has closed, are ignored.
		if (game != null && menu != null && game.getId().longValue() == gsn.getGameId()) {
			// Clears the previous contents before listing the fresh state.
			menu.removeAll();

			JMenuItem item = new JMenuItem(Translator.__("Income round: %round%", 
									"round", GameInfo.calculateIncomeRound(gsn.getRoundId()) + ""));
			item.setEnabled(false);
			menu.add(item);

			for (int i=0; i<4; i++) {
				String name =  selectedGame.getPlayerName(i);
				if (name != null) {
					int lives = gsn.getLives(i);
					item = new JMenuItem(name + " : " + Translator.__("%lives% lives", "lives", lives+""));
					menu.add(item);
				}
			}
			menu.repaint();
		}
	}

	public GamePopupMenu(final GameInfo game, final String password) throws Exception {
		if (!append(game, password, this))
			throw new Exception("Game popup has no items");
	}
}
