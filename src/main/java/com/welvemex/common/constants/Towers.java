package com.welvemex.common.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Tower types. Each base type has three levels chained by getPrevious()/getNext(); the price of a
 * level is what building or upgrading to it costs, and selling it gives back three quarters.
 * Range is in pixels, cooldown in rounds between shots, colour is 0xRRGGBB.
 */
public enum Towers {
	GUN1("Gun", null, 15, 50, 6, 10, 0x90a4ae),
	GUN2("Gun", GUN1, 30, 55, 14, 9, 0x78909c),
	GUN3("Gun", GUN2, 60, 60, 32, 8, 0x546e7a),
	CANNON1("Cannon", null, 40, 45, 40, 30, 0xa1887f),
	CANNON2("Cannon", CANNON1, 80, 50, 95, 28, 0x8d6e63),
	CANNON3("Cannon", CANNON2, 160, 55, 220, 26, 0x6d4c41),
	LASER1("Laser", null, 60, 70, 12, 5, 0xef5350),
	LASER2("Laser", LASER1, 120, 75, 28, 5, 0xe53935),
	LASER3("Laser", LASER2, 240, 80, 65, 4, 0xc62828),
	SNIPER1("Sniper", null, 80, 120, 120, 50, 0x66bb6a),
	SNIPER2("Sniper", SNIPER1, 160, 135, 280, 48, 0x43a047),
	SNIPER3("Sniper", SNIPER2, 320, 150, 650, 45, 0x2e7d32);

	private String name;
	private Towers previous;
	private int price;
	private int range;
	private int damage;
	private int cooldown;
	private int color;

	Towers(String name, Towers previous, int price, int range, int damage, int cooldown, int color) {
		this.name = name;
		this.previous = previous;
		this.price = price;
		this.range = range;
		this.damage = damage;
		this.cooldown = cooldown;
		this.color = color;
	}

	/**
	 * The level 1 types, in declaration order.
	 */
	public static List<Towers> getBaseTypes() {
		List<Towers> list = new ArrayList<Towers>();
		for (Towers t : values()) {
			if (t.previous == null) {
				list.add(t);
			}
		}
		return list;
	}

	public String getName() {
		return name;
	}

	/**
	 * The level below, null at level 1.
	 */
	public Towers getPrevious() {
		return previous;
	}

	/**
	 * The level above, null at the top level.
	 */
	public Towers getNext() {
		for (Towers t : values()) {
			if (t.previous == this) {
				return t;
			}
		}
		return null;
	}

	public int getLevel() {
		return previous == null ? 1 : previous.getLevel() + 1;
	}

	public int getPrice() {
		return price;
	}

	public int getSellPrice() {
		return price * 3 / 4;
	}

	public int getRange() {
		return range;
	}

	public int getDamage() {
		return damage;
	}

	public int getCooldown() {
		return cooldown;
	}

	public int getColor() {
		return color;
	}
}
