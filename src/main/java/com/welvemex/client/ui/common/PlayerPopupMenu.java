package com.welvemex.client.ui.common;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.CommonClient;
import com.welvemex.client.ui.lobby.LobbyPlayer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A pop up menu which displays info about a player.
 */
public class PlayerPopupMenu extends JPopupMenu {

	/**
	 * Fills any menu with a disabled title item (name and points), "Whisper" (puts "/w NAME " into
	 * the chat input) and the player's profile page. A menu that already has items gets a
	 * separator first, so several players can share one menu.
	 */
	public static void append(final LobbyPlayer player, final TextField inputBox, JComponent toMenu) {
		if (toMenu instanceof JMenu && ((JMenu) toMenu).getMenuComponentCount() > 0) {
			((JMenu) toMenu).addSeparator();
		} else if (toMenu instanceof JPopupMenu && toMenu.getComponentCount() > 0) {
			((JPopupMenu) toMenu).addSeparator();
		}

		JMenuItem item = new JMenuItem(player.getName() + " (" + player.getPoints() + " XP)");
		item.setEnabled(false);
		item.putClientProperty("html.disable", Boolean.TRUE);
		toMenu.add(item);

		if (inputBox != null) {
			item = new JMenuItem(Translator.__("Whisper"));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						inputBox.setText("/w " + player.getName() + " ");
						inputBox.requestFocusInWindow();
					}
				});
			toMenu.add(item);
		}

		item = new JMenuItem(Translator.__("Open profile"));
		item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					CommonClient.getInstance().openBrowser("http://www.game-site.example/players/"
							+ URLEncoder.encode(player.getName(), StandardCharsets.UTF_8));
				}
			});
		toMenu.add(item);
	}

	public PlayerPopupMenu(LobbyPlayer player, TextField inputBox) {
		append(player, inputBox, this);
	}
}
