/*
 * Adds a disabled item showing the map name, then two items that open the map's web page and its
 * highscore page in the browser, with the map name appended to the address. The static append lets
 * the same items fill a submenu elsewhere or, through the constructor, a standalone popup.
 */
package com.welvemex.client.ui.common;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.CommonClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A pop up menu which displays info about a map.
 *
 */

public class MapPopupMenu extends JPopupMenu {

	private static CommonClient commonClient = CommonClient.getInstance();

	public static void append(final String mapname, JComponent toMenu) {
		JMenuItem item = new JMenuItem(mapname);
		// Disabled so that it acts as a header label.
		item.setEnabled(false);
		toMenu.add(item);

		item = new JMenuItem(Translator.__("Open map page"));
		item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					commonClient.openBrowser("http://www.game-site.example/maps/"+mapname);
				}
			});
		toMenu.add(item);

		item = new JMenuItem(Translator.__("Open map highscores"));
		item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					commonClient.openBrowser("http://www.game-site.example/highscores?map="+mapname);
				}
			});
		toMenu.add(item);
	}

	public MapPopupMenu(String mapname) {
		append(mapname, this);
	}
}
