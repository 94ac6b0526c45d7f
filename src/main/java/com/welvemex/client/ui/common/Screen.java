package com.welvemex.client.ui.common;

import com.welvemex.client.CommonClient;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * The base of every screen: a panel of the client's size without a layout manager. The
 * CommonClient shows one screen at a time and calls start() when it is shown and end() when it
 * is hidden.
 */
public abstract class Screen extends JPanel {

	public static final Color BACKGROUND = new Color(40, 40, 40);

	/**
	 * Set to the current client whenever a screen is built.
	 */
	protected static CommonClient commonClient = null;

	public Screen() {
		commonClient = CommonClient.getInstance();
		setLayout(null);
		setSize(933, 600);
		setPreferredSize(getSize());
		setBackground(BACKGROUND);
		setForeground(Color.WHITE);
		setOpaque(true);
	}

	public void start() {
	}

	public void end() {
	}
}
