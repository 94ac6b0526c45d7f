package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * A line for the chat of the lobby or the running game.
 */
public class ChatRequest extends ClientMessage {

	public static final String REGEXP = STR;

	private String text;

	public ChatRequest(String text) {
		this.text = text;
	}

	public ChatRequest(Matcher m) {
		this(m.group(1));
	}

	public String getText() {
		return text;
	}

	@Override
	public String compile() {
		return line(text);
	}
}
