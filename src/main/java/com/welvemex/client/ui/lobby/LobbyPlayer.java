package com.welvemex.client.ui.lobby;

/**
 * A player as the lobby lists it.
 */
public class LobbyPlayer {

	private int id;
	private String name;
	private String language;
	private String country;
	private int points;
	private int skill;

	public LobbyPlayer(int id, String name, String language, String country, int points, int skill) {
		this.id = id;
		this.name = name;
		this.language = language;
		this.country = country;
		this.points = points;
		this.skill = skill;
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
	public String toString() {
		return name;
	}
}
