/*
 * Returns the outcome of a login along with the account's profile: id, name, a pro flag, language,
 * country, points and skill. The Matcher constructor reads them from groups 1 to 7, and compile()
 * writes them in the same order. The pattern requires all seven, so a refused login still sends
 * every field.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Answers the login. A clientId of 0 means refused, and name then holds the reason.
 */
public class LoginResponse extends ServerMessage {

	public static final String REGEXP = pattern(INT, STR, BOOL, STR, STR, INT, INT);

	private int clientId;
	private String name;
	private boolean pro;
	private String language;
	private String country;
	private int points;
	private int skill;

	public LoginResponse(int clientId, String name, boolean pro, String language, String country, int points,
			int skill) {
		this.clientId = clientId;
		this.name = name;
		this.pro = pro;
		this.language = language;
		this.country = country;
		this.points = points;
		this.skill = skill;
	}

	public LoginResponse(Matcher m) {
		// Groups 2, 4 and 5 are taken as strings unchanged. Groups 1, 6 and 7 go through intOf,
		// and group 3 goes through boolOf.
		this(intOf(m, 1), m.group(2), boolOf(m, 3), m.group(4), m.group(5), intOf(m, 6), intOf(m, 7));
	}

	public int getClientId() {
		return clientId;
	}

	public String getName() {
		return name;
	}

	public boolean isPro() {
		return pro;
	}

	public String getLanguage() {
		return language;
	}

	public String getCountry() {
		return country;
	}

	public int getPoints() {
		return points;
	}

	public int getSkill() {
		return skill;
	}

	@Override
	public String compile() {
		return line(clientId, name, pro, language, country, points, skill);
	}
}
