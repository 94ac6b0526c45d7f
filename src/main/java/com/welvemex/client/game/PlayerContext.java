package com.welvemex.client.game;

import com.welvemex.client.game.creeps.Creep;
import com.welvemex.client.themes.ThemeManager;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.models.MapModel;
import com.welvemex.common.protocol.client.CreepEscapedNotification;

import java.util.List;

/**
 * The area of this client's player.
 */
public class PlayerContext extends Context {

	public PlayerContext(ContextLocations location, MapModel map, Game game, List<Player> players) {
		super(location, map, game, players);
	}

	/**
	 * A creep reached the end of the path here. The server is told and answers with a life lost (or
	 * moves the creep on); in sandbox mode, where there is no server, the life is lost here.
	 */
	public void onCreepEscaped(Creep creep) {
		if (isGameOver()) {
			return;
		}
		if (getGame().getMode() == Modes.SANDBOX) {
			setLives(Math.max(0, getLives() - 1));
			fireLivesChangedEvent();
			displayLifeLostOverlay();
			ThemeManager.getInstance().getCreepSoundTheme().getCreepSpec(creep.getType()).playEscapeSound();
		} else {
			new CreepEscapedNotification(getGame().getRoundId(), creep.getId(), creep.getType(), creep.getSenderId(), creep.getHealth(), creep.getTransferCount()).send();
		}
	}
}
