/*
 * Holds a sender name, the text and a system flag, read from groups 1 to 3 and written back in the
 * same order.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A chat line; system lines come from the game itself.
 */
public class ChatMessage extends ServerMessage {

	/**
	 * PrivateChatMessage puts this pattern first in its own and reads its extra field from group
	 * 4, so adding a group here would shift that index.
	 */
	public static final String REGEXP = pattern(STR, STR, BOOL);

	private String name;
	private String text;
	private boolean system;

	public ChatMessage(String name, String text, boolean system) {
		this.name = name;
		this.text = text;
		this.system = system;
	}

	public ChatMessage(Matcher m) {
		this(m.group(1), m.group(2), boolOf(m, 3));
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public boolean isSystem() {
		return system;
	}

	@Override
	public String compile() {
		return line(name, text, system);
	}
}
