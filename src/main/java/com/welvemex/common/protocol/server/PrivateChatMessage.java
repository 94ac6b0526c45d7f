/*
 * Extends a chat line with a recipient. The pattern is ChatMessage's followed by one STR, so the
 * inherited fields come from groups 1 to 3 and the recipient comes from group 4.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A whisper: a chat line from name to the player to.
 */
public class PrivateChatMessage extends ChatMessage {

	public static final String REGEXP = pattern(ChatMessage.REGEXP, STR);

	private String to;

	public PrivateChatMessage(String name, String text, boolean system, String to) {
		super(name, text, system);
		this.to = to;
	}

	public PrivateChatMessage(Matcher m) {
		super(m);
		this.to = m.group(4);
	}

	public String getTo() {
		return to;
	}

	@Override
	public String compile() {
		return line(getName(), getText(), isSystem(), to);
	}
}
