/*
 * Fixed presets of painting settings: each constant carries a display name, two numeric caps and
 * four switches, read back only through the getters; the switches are named positively, so
 * useSimplifiedTowerView is true only for LOW.
 */
package com.welvemex.common.constants;

/**
 * Caps and switches the painting code reads. A maxEffects of 0 means no cap.
 */
public enum GraphicsQualities {
	LOW("Low", 0, 10, false, true, false, false),
	MEDIUM("Medium", 5, 40, false, false, true, true),
	HIGH("High", 20, 0, true, false, true, true);

	private String name;
	private int maxContextAnimations;
	private int maxEffects;
	private boolean effectAntialias;
	private boolean simplifiedTowerView;
	private boolean textAntialias;
	private boolean transparency;

	/**
	 * Arguments bind by position in the order the constants list them; for MEDIUM that means at
	 * most 5 context animations, 40 effects, no effect antialiasing, the full tower view, text
	 * antialiasing and transparency.
	 */
	GraphicsQualities(String name, int maxContextAnimations, int maxEffects, boolean effectAntialias,
			boolean simplifiedTowerView, boolean textAntialias, boolean transparency) {
		this.name = name;
		this.maxContextAnimations = maxContextAnimations;
		this.maxEffects = maxEffects;
		this.effectAntialias = effectAntialias;
		this.simplifiedTowerView = simplifiedTowerView;
		this.textAntialias = textAntialias;
		this.transparency = transparency;
	}

	public String getName() {
		return name;
	}

	public int getMaxContextAnimations() {
		return maxContextAnimations;
	}

	public int getMaxEffects() {
		return maxEffects;
	}

	public boolean useEffectAntialias() {
		return effectAntialias;
	}

	public boolean useSimplifiedTowerView() {
		return simplifiedTowerView;
	}

	public boolean useTextAntialias() {
		return textAntialias;
	}

	public boolean useTransparency() {
		return transparency;
	}
}
