package com.welvemex.client.ui.common;

import com.weldelor.util.TimerUtil;
import com.welvemex.client.themes.UISounds;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A component that represents the welvemex version of a button: hand cursor, a hover sound like
 * ComboBox and a click sound.
 */
public class Button extends JButton {

	/**
	 * Time of the last mouse exit. The hover sound plays only if the pointer stayed outside for
	 * more than 10 ms.
	 */
	private long hovertime = TimerUtil.reliableMs();

	public Button(String text) {
		super(text);
		setCursor((Cursor) UIManager.get("Cursor.hand"));
		setFocusPainted(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (isEnabled() && TimerUtil.reliableMs() - hovertime > 10) UISounds.HOVER.play();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hovertime = TimerUtil.reliableMs();
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UISounds.CLICK.play();
			}
		});
	}
}
