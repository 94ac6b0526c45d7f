/*
 * Names a recipient and a text. The Matcher constructor takes them from groups 1 and 2 of the
 * two-STR pattern, and compile() writes them in that same order, so a written line parses back to
 * the same fields.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * A whisper to one player.
 */
public class PrivateChatRequest extends ClientMessage {

	public static final String REGEXP = pattern(STR, STR);

	private String to;
	private String text;

	public PrivateChatRequest(String to, String text) {
		this.to = to;
		this.text = text;
	}

	public PrivateChatRequest(Matcher m) {
		this(m.group(1), m.group(2));
	}

	public String getTo() {
		return to;
	}

	public String getText() {
		return text;
	}

	@Override
	public String compile() {
		return line(to, text);
	}
}
