/*
 * Two quoted strings, name then version, written by compile and read back in that order; a null in
 * either returns as an empty string, and a double quote as an apostrophe.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Logs in with the player's name and the client's version.
 */
public class LoginRequest extends ClientMessage {

	public static final String REGEXP = pattern(STR, STR);

	private String name;
	private String version;

	public LoginRequest(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public LoginRequest(Matcher m) {
		this(m.group(1), m.group(2));
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String compile() {
		return line(name, version);
	}
}
