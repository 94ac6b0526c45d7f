/*
 * Builds creeps for a context and caches one Color per creep type, made from the type's colour
 * value on first request; the cache is synchronized, and cleanUp empties it so colours are built
 * again on next use.
 */
package com.welvemex.client.game.creeps;

import com.welvemex.client.game.Context;
import com.welvemex.client.game.path.PathSegment;
import com.welvemex.common.constants.Creeps;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/**
 * Creates the creeps and keeps the colours they are painted in.
 */
public class CreepFactory {

	private static final Map<Creeps, Color> colors = new EnumMap<Creeps, Color>(Creeps.class);

	public static Creep createCreep(Context context, Creeps type, PathSegment start, int actionDelay) {
		return new Creep(context, type, start, actionDelay);
	}

	static synchronized Color getColor(Creeps type) {
		Color c = colors.get(type);
		if (c == null) {
			c = new Color(type.getColor());
			colors.put(type, c);
		}
		return c;
	}

	public static synchronized void cleanUp() {
		colors.clear();
	}
}
