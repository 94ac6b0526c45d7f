package com.welvemex.client.game;

import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.models.MapModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An empty seat: the map is shown darkened and nothing happens in it. It counts as game over from the
 * start, so the game ends when the seated players are done.
 */
public class EmptyContext extends Context {

	/**
	 * Darkens inactive areas
	 */
	public static Composite inactiveAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);

	public EmptyContext(ContextLocations location, Game game, MapModel map) {
		super(location, map, game, null);
	}

	@Override
	public boolean isGameOver() {
		return true;
	}

	@Override
	public void paint(Graphics2D g, GraphicsQualities quality) {
		AffineTransform save = g.getTransform();
		g.transform(getTranslation());
		getGrid().paint(g, quality);
		Composite c = g.getComposite();
		g.setComposite(inactiveAlpha);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getGrid().getDisplayWidth(), getGrid().getDisplayHeight());
		g.setComposite(c);
		g.setTransform(save);
	}
}
