package com.welvemex.common.constants;

/**
 * The 16 creep types, index 1 to 16. The sender pays the price and gains the income; the killer
 * gets the bounty (see GameConfig's per-creep codes). Speed is in pixels per round (a cell is
 * 20 px, a second 20 rounds), colour is 0xRRGGBB.
 */
public enum Creeps {
	RUNNER(1, "Runner", 5, 1, 2, 40, 1.2, 0x9ccc65),
	CRAWLER(2, "Crawler", 10, 2, 4, 90, 0.8, 0x8d6e63),
	SCOUT(3, "Scout", 15, 3, 6, 110, 1.6, 0x4fc3f7),
	BEETLE(4, "Beetle", 20, 4, 8, 200, 0.9, 0x3949ab),
	HOPPER(5, "Hopper", 30, 6, 12, 260, 1.4, 0xcddc39),
	BRUTE(6, "Brute", 40, 8, 16, 450, 0.8, 0xe53935),
	WASP(7, "Wasp", 55, 11, 22, 520, 1.8, 0xffca28),
	GOLEM(8, "Golem", 70, 14, 28, 900, 0.7, 0x757575),
	PHANTOM(9, "Phantom", 90, 18, 36, 950, 1.5, 0xce93d8),
	TANK(10, "Tank", 115, 23, 46, 1600, 0.7, 0x558b2f),
	RAPTOR(11, "Raptor", 145, 29, 58, 1700, 1.7, 0xff7043),
	COLOSSUS(12, "Colossus", 180, 36, 72, 2900, 0.6, 0x6d4c41),
	SPECTER(13, "Specter", 225, 45, 90, 3000, 1.6, 0xe0f7fa),
	BEHEMOTH(14, "Behemoth", 280, 56, 112, 5000, 0.6, 0x880e4f),
	HYDRA(15, "Hydra", 350, 70, 140, 5500, 1.2, 0x00897b),
	TITAN(16, "Titan", 450, 90, 180, 9000, 0.8, 0xffd600);

	private int index;
	private String name;
	private int price;
	private int income;
	private int bounty;
	private int health;
	private double speed;
	private int color;

	Creeps(int index, String name, int price, int income, int bounty, int health, double speed, int color) {
		this.index = index;
		this.name = name;
		this.price = price;
		this.income = income;
		this.bounty = bounty;
		this.health = health;
		this.speed = speed;
		this.color = color;
	}

	/**
	 * Counted from 1; null outside 1 to 16.
	 */
	public static Creeps forIndex(int index) {
		for (Creeps c : values()) {
			if (c.index == index) {
				return c;
			}
		}
		return null;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public int getIncome() {
		return income;
	}

	public int getBounty() {
		return bounty;
	}

	public int getHealth() {
		return health;
	}

	public double getSpeed() {
		return speed;
	}

	public int getColor() {
		return color;
	}
}
