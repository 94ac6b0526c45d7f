/*
 * Holds a seat's player as a replay header stores it, with the same six fields as a lobby player.
 * ReplayWriter writes compile() as one header line per occupied seat. ReplayReader matches each
 * such line against REGEXP and builds the player from its groups, unless the line equals the
 * escaped null that marks an empty seat.
 */
package com.welvemex.common.replay;

import com.welvemex.common.protocol.Message;

import java.util.regex.Matcher;

/**
 * A seat's player as a replay keeps it; one header line of the replay file.
 */
public class ReplayPlayer {

	public static final String REGEXP = Message.pattern(Message.INT, Message.STR, Message.STR, Message.STR, Message.INT,
			Message.INT);

	private int id;
	private String name;
	private String language;
	private String country;
	private int points;
	private int skill;

	public ReplayPlayer(int id, String name, String language, String country, int points, int skill) {
		this.id = id;
		this.name = name;
		this.language = language;
		this.country = country;
		this.points = points;
		this.skill = skill;
	}

	public ReplayPlayer(Matcher m) {
		this(Message.intOf(m, 1), m.group(2), m.group(3), m.group(4), Message.intOf(m, 5), Message.intOf(m, 6));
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

	public String compile() {
		// Fields are joined by single spaces, and the three strings are escaped by Message so that
		// REGEXP can match the line again.
		return id + " " + Message.escapeString(name) + " " + Message.escapeString(language) + " "
				+ Message.escapeString(country) + " " + points + " " + skill;
	}
}
