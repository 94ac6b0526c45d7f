package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Keeps the connection open; it has no fields.
 */
public class KeepAliveNotification extends ServerMessage {

	public static final String REGEXP = "";

	public KeepAliveNotification() {
	}

	public KeepAliveNotification(Matcher m) {
		this();
	}

	@Override
	public String compile() {
		return line();
	}
}
