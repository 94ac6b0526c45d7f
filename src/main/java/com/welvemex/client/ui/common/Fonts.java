package com.welvemex.client.ui.common;

import com.welvemex.client.resources.ResourceUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The client's two fonts. A font file fonts/block.ttf or fonts/dot.ttf under the client
 * resources is used when present, else a Java logical font.
 */
public enum Fonts {

	BLOCK(Font.SANS_SERIF), DOT(Font.MONOSPACED);

	private Font base;

	private Fonts(String fallback) {
		URL url = ResourceUtil.getURL("fonts/" + name().toLowerCase() + ".ttf");
		if (url != null) {
			try (InputStream in = url.openStream()) {
				base = Font.createFont(Font.TRUETYPE_FONT, in);
			} catch (Exception ex) {
				base = null;
			}
		}
		if (base == null) base = new Font(fallback, Font.PLAIN, 12);
	}

	public Font getFont(int style, float size) {
		return base.deriveFont(style, size);
	}

	/**
	 * Returns the title line of a screen, centred across the client at the given y.
	 */
	public static JLabel getFrameTitle(String text, int y) {
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setFont(BLOCK.getFont(Font.BOLD, 26));
		label.setForeground(Color.WHITE);
		label.setBounds(0, y, 933, 40);
		return label;
	}
}
