/*
 * Carries one lobby player's id, name, language, country, points and skill, sent when a player
 * appears or changes. compile() writes the six fields in the order REGEXP expects, and the Matcher
 * constructor reads groups 1 to 6 back. The client test sends a second one for the same id to
 * change that player's points.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player in the lobby, new or changed.
 */
public class UpdatePlayerNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, STR, STR, STR, INT, INT);

	private int id;
	private String name;
	private String language;
	private String country;
	private int points;
	private int skill;

	public UpdatePlayerNotification(int id, String name, String language, String country, int points, int skill) {
		this.id = id;
		this.name = name;
		this.language = language;
		this.country = country;
		this.points = points;
		this.skill = skill;
	}

	public UpdatePlayerNotification(Matcher m) {
		this(intOf(m, 1), m.group(2), m.group(3), m.group(4), intOf(m, 5), intOf(m, 6));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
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
		return line(id, name, language, country, points, skill);
	}
}
