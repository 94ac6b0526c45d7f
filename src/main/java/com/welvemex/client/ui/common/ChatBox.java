package com.welvemex.client.ui.common;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.CommonClient;
import com.welvemex.client.themes.UISounds;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.common.constants.Scenarios;
import com.welvemex.common.protocol.client.ChatRequest;
import com.welvemex.common.protocol.client.PrivateChatRequest;
import com.welvemex.common.protocol.server.AchievementUnlockedNotification;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.PrivateChatMessage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * The chat of the lobby and of a game: the lines (html) above an input box. Enter sends the
 * input as a ChatRequest, or as a PrivateChatRequest when it reads "/w NAME text".
 */
public class ChatBox extends JPanel {

	/**
	 * Older lines are dropped beyond this count.
	 */
	private static final int MAX_LINES = 200;

	private final LinkedList<String> lines = new LinkedList<String>();
	private JEditorPane pane;
	private JScrollPane scroller;
	private TextField inputBox;

	public ChatBox(int width, int height) {
		setLayout(null);
		setSize(width, height);
		setPreferredSize(getSize());
		setOpaque(false);

		pane = new JEditorPane("text/html", "");
		pane.setEditable(false);
		pane.setBackground(Color.BLACK);
		scroller = new JScrollPane(pane);
		scroller.setBorder(new LineBorder(Color.GRAY, 1));
		scroller.setBounds(0, 0, width, height - 30);
		add(scroller);

		inputBox = new TextField();
		inputBox.setBounds(0, height - 25, width, 25);
		inputBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				send();
			}
		});
		add(inputBox);
	}

	public TextField getInputBox() {
		return inputBox;
	}

	private void send() {
		String text = inputBox.getText().trim();
		inputBox.setText("");
		if (text.length() == 0) return;
		if (text.startsWith("/w ")) {
			String rest = text.substring(3).trim();
			int p = rest.indexOf(' ');
			if (p <= 0) {
				addNotice("yellow", Translator.__("Usage: /w NAME text"));
				return;
			}
			new PrivateChatRequest(rest.substring(0, p), rest.substring(p + 1).trim()).send();
		} else {
			new ChatRequest(text).send();
		}
	}

	/**
	 * Adds a chat line from the server. The text is plain and gets escaped; lines from ignored
	 * players are left out.
	 */
	public void addMessage(ChatMessage cm) {
		if (!cm.isSystem() && LobbyScreen.isIgnored(cm.getName())) return;
		String name = cm.getName();
		if (cm instanceof PrivateChatMessage) {
			CommonClient cc = CommonClient.getInstance();
			if (cc != null && name != null && name.equalsIgnoreCase(cc.getPlayerName())) {
				name = name + " \u00bb " + ((PrivateChatMessage) cm).getTo();
			}
		}
		addMessage(name, escape(cm.getText()), cm.isSystem(), cm instanceof PrivateChatMessage);
	}

	/**
	 * Adds a chat line; text is html. A system line starts with the name, if any (the game's system
	 * texts leave it out: "%nameAlwaysFirst% highlighted a position!").
	 */
	public void addMessage(String name, String text, boolean system, boolean whisper) {
		if (system) {
			addLine("<i style=\"color:#aaaaaa\">" + (name == null || name.isEmpty() ? "" : "<b>" + escape(name) + "</b> ") + text + "</i>");
		} else if (whisper) {
			addLine("<span style=\"color:#ff88ff\"><b>" + escape(name) + "</b>: " + text + "</span>");
		} else {
			addLine("<b>" + escape(name) + "</b>: " + text);
		}
	}

	public void addLeave(String name) {
		addNotice("#cc8888", Translator.__("%name% has left", "name", name));
	}

	public void addFriendOnline(String name) {
		addNotice("#88ccff", Translator.__("Your friend %name% is online", "name", name));
	}

	/**
	 * Adds a line of plain text, in italics and the given colour; may be called from any thread.
	 */
	public void addNotice(String color, String text) {
		addLine("<i style=\"color:" + color + "\">" + escape(text) + "</i>");
	}

	/**
	 * Adds an achievement line in the level's colour; unless quiet, the cash sound plays too.
	 */
	public void addAchievementUnlock(AchievementUnlockedNotification aun, boolean quiet) {
		String achievement = aun.getAchievement() != null ? aun.getAchievement().getName() : "?";
		String level = aun.getLevel() != null ? aun.getLevel().toString() : "";
		String color = aun.getLevel() != null ? aun.getLevel().getColor() : "ffffff";
		addLine("<span style=\"color:#" + color + "\">" + escape(Translator.__("%name% has unlocked the achievement %achievement% (%level%)",
				"name", aun.getPlayerName(), "achievement", achievement, "level", level)) + "</span>");
		if (!quiet) UISounds.CASH.play();
	}

	public void addSurvivorHighscore(String name, int rankNow, int rankBest, String mapName, Scenarios scenario) {
		addLine("<span style=\"color:yellow\">" + escape(Translator.__("%name% reached rank %now% on %map% (%scenario%), best rank %best%",
				"name", name, "now", rankNow + "", "map", mapName, "scenario", scenario != null ? scenario.name() : "-", "best", rankBest + ""))
				+ "</span>");
	}

	/**
	 * Adds a line of html; may be called from any thread.
	 */
	public void addLine(final String html) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addLine(html);
				}
			});
			return;
		}
		lines.add(html);
		while (lines.size() > MAX_LINES) lines.removeFirst();
		StringBuilder sb = new StringBuilder("<html><body style=\"color:#dddddd; font-family:sans-serif; font-size:10pt\">");
		for (String line : lines) sb.append(line).append("<br>");
		pane.setText(sb.append("</body></html>").toString());
		pane.setCaretPosition(pane.getDocument().getLength());
	}

	/**
	 * Returns the lines shown, as html.
	 */
	public String getText() {
		return pane.getText();
	}

	private static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
