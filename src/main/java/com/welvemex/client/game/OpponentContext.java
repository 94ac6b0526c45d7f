package com.welvemex.client.game;

import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.models.MapModel;

import java.util.List;

/**
 * The area of other players: it is simulated like the own one, from the server's messages.
 */
public class OpponentContext extends Context {

	public OpponentContext(ContextLocations location, MapModel map, Game game, List<Player> players) {
		super(location, map, game, players);
	}
}
