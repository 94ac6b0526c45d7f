package com.welvemex.common.constants;

/**
 * Map sizes in cells, named width x height.
 */
public enum MapSizes {
	S16x16(16, 16), S16x32(16, 32), S32x16(32, 16), S32x32(32, 32);

	private int width;
	private int height;

	MapSizes(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Null for a size that has no constant.
	 */
	public static MapSizes forSize(int width, int height) {
		for (MapSizes s : values()) {
			if (s.width == width && s.height == height) {
				return s;
			}
		}
		return null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
