/*
 * Tells a client that the named player was added to or removed from its friends; compile() writes
 * the name and flag, and the Matcher constructor reads them back from groups 1 and 2.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player became or stopped being a friend.
 */
public class UpdateFriendNotification extends ServerMessage {

	public static final String REGEXP = pattern(STR, BOOL);

	private String name;
	private boolean friend;

	public UpdateFriendNotification(String name, boolean friend) {
		this.name = name;
		this.friend = friend;
	}

	public UpdateFriendNotification(Matcher m) {
		this(m.group(1), boolOf(m, 2));
	}

	public String getName() {
		return name;
	}

	public boolean isFriend() {
		return friend;
	}

	@Override
	public String compile() {
		return line(name, friend);
	}
}
