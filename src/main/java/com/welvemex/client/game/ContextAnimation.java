package com.welvemex.client.game;

import com.weldelor.utilx.image.AnimatedImage;
import com.welvemex.common.Point;

import java.awt.Graphics2D;

/**
 * Plays an animation once, centred on a point of a context.
 */
public class ContextAnimation {

	private final AnimatedImage image;
	private final Point position;
	private int framesLeft;

	public ContextAnimation(Context context, AnimatedImage image, Point position) {
		// An own copy, so its frame counter is not shared
		this.image = (image != null ? image.copy() : null);
		this.position = position;
		this.framesLeft = (image != null ? image.getNumFrames() : 0);
	}

	/**
	 * Draws the next frame; false once the animation has finished.
	 */
	public boolean draw(Graphics2D g) {
		if (framesLeft <= 0) {
			return false;
		}
		image.draw(g, position.x - image.getHalfFrameWidth(), position.y - image.getHalfFrameHeight());
		image.nextFrame();
		framesLeft--;
		return true;
	}
}
