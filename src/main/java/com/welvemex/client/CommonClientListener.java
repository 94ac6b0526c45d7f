package com.welvemex.client;

import java.awt.TrayIcon;

/**
 * What the frame around the CommonClient (the Client) hears about the session.
 */
public interface CommonClientListener {

	public void onLogin(String playerName, String encodedPassword);

	public void onLogout();

	/**
	 * The own player's lobby entry has changed.
	 */
	public void onUpdatePlayer(String name, int points, int skill);

	public void onKeepAlive();

	public void onStartPlaying();

	public void onFinishPlaying();

	public void onTrayMessage(String message, String caption, TrayIcon.MessageType type);

	/**
	 * Something needs the user while the window is not in front.
	 */
	public void onTrayFlash();
}
