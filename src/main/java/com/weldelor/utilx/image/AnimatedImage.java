package com.weldelor.utilx.image;

import java.awt.Graphics;
import java.io.FileNotFoundException;

/**
 * Features:
 *  - frames cut from one picture: each row is a sequence, each column a frame of it
 *  - copies with their own frame position share the pixels
 */
public class AnimatedImage extends Image {

	// Internal
	private int frameWidth, frameHeight, numFrames, numSequences;
	private int sequence = 0, frame = 0;

	/**
	 * AnimatedImage constructor
	 * @param resource class path resource
	 * @param frameWidth
	 * @param frameHeight
	 * @throws FileNotFoundException if the resource is missing or no readable image
	 */
	public AnimatedImage(String resource, int frameWidth, int frameHeight) throws FileNotFoundException {
		super(read(resource));
		init(frameWidth, frameHeight);
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	private AnimatedImage(AnimatedImage other) {
		super(other.image);
		init(other.frameWidth, other.frameHeight);
	}

	private void init(int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.numFrames = Math.max(1, image.getWidth() / frameWidth);
		this.numSequences = Math.max(1, image.getHeight() / frameHeight);
	}

	/**
	 * Returns a copy with its own frame position (at frame 0 of sequence 0), sharing the pixels
	 * @return The copy
	 */
	public AnimatedImage copy() { return new AnimatedImage(this); }

	public int getFrameWidth() { return frameWidth; }

	public int getFrameHeight() { return frameHeight; }

	public int getHalfFrameWidth() { return frameWidth / 2; }

	public int getHalfFrameHeight() { return frameHeight / 2; }

	/**
	 * @return The number of frames of a sequence
	 */
	public int getNumFrames() { return numFrames; }

	/**
	 * Advances to the next frame of the current sequence, back to the first after the last
	 */
	public void nextFrame() { frame = (frame + 1) % numFrames; }

	/**
	 * Selects a sequence (row) and a frame (column) in it; out of range values wrap around
	 * @param sequence
	 * @param frame
	 */
	public void setSequenceIndex(int sequence, int frame) {
		this.sequence = Math.floorMod(sequence, numSequences);
		this.frame = Math.floorMod(frame, numFrames);
	}

	/**
	 * Draws the current frame with its top left corner at x, y
	 * @param g
	 * @param x
	 * @param y
	 */
	public void draw(Graphics g, int x, int y) {
		int sx = frame * frameWidth, sy = sequence * frameHeight;
		g.drawImage(image, x, y, x + frameWidth, y + frameHeight, sx, sy, sx + frameWidth, sy + frameHeight, null);
	}

}
