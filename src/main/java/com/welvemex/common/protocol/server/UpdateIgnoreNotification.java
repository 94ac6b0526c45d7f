/*
 * Tells a client that the named player is now ignored or no longer ignored; compile() writes the
 * name and flag, and the Matcher constructor reads them back from groups 1 and 2.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player is ignored or no longer ignored.
 */
public class UpdateIgnoreNotification extends ServerMessage {

	public static final String REGEXP = pattern(STR, BOOL);

	private String name;
	private boolean ignored;

	public UpdateIgnoreNotification(String name, boolean ignored) {
		this.name = name;
		this.ignored = ignored;
	}

	public UpdateIgnoreNotification(Matcher m) {
		this(m.group(1), boolOf(m, 2));
	}

	public String getName() {
		return name;
	}

	public boolean isIgnored() {
		return ignored;
	}

	@Override
	public String compile() {
		return line(name, ignored);
	}
}
