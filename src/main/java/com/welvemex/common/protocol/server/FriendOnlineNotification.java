/*
 * Carries only a friend's name. REGEXP is the bare STR pattern, so the name is group 1 and
 * compile() writes it alone.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A friend came online.
 */
public class FriendOnlineNotification extends ServerMessage {

	public static final String REGEXP = STR;

	private String name;

	public FriendOnlineNotification(String name) {
		this.name = name;
	}

	public FriendOnlineNotification(Matcher m) {
		this(m.group(1));
	}

	public String getName() {
		return name;
	}

	@Override
	public String compile() {
		return line(name);
	}
}
