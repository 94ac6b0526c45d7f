/*
 * Types text onto the screen one character per paint call. Each paint draws the prefix before pos,
 * showing only the newest lines that fit plus an underscore cursor, then advances pos. getPager
 * loads the text from a classpath resource, giving every line a trailing newline, and returns null
 * if reading fails. Typing speed therefore depends on how often the owner repaints; the demo
 * repaints every 50 ms.
 */
package com.welvemex.client.ui.common;

import com.weldelor.util.logger.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;

import javax.swing.JFrame;

/**
 * A component that acts as a pager, typing out its text character by
 * character.
 */
public class Pager extends Component {

	private static Logger logger = Logger.getLogger(Pager.class);

	public static Pager getPager(String name, int fontSize) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				Pager.class.getClassLoader().getResourceAsStream("com/welvemex/client/resources/pagers/" + name)));

		String text = "";
		try {
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					reader.close();
					break;
				}

				text += line + '\n';
			}
		} catch (Exception ex) {
			logger.error("Unable to open pager '" + name + "': " + ex, ex);
			return null;
		}
		return new Pager(text, fontSize);
	}

	private String text;
	private int fontSize;
	private Font font = null;
	private int pos = 0;
	private boolean repeat = true;

	public Pager(String text, int fontSize) {
		this.fontSize = fontSize;
		font = Fonts.BLOCK.getFont(Font.PLAIN, fontSize);
		this.text = text;
	}

	/**
	 * Set whether the text should start over once it has been paged
	 * completely.
	 */
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	@Override
	public void paint(Graphics g) {
		Font prevFont = g.getFont();
		Color prevColor = g.getColor();

		g.setColor(getForeground());
		g.setFont(font);

		// Only empty text reaches this, since pos 0 already equals its length, and nothing is
		// drawn.
		if (pos >= text.length()) {
			pos = 0;
			return;
		}

		// random jitter effect
		int rx = pos % 6 == 0 ? new Random().nextInt(2) : 0;
		int ry = pos % 11 == 0 ? new Random().nextInt(2) : 0;

		if (rx == 1) {
			this.paintText(g, 0, ry);
		}

		this.paintText(g, rx, ry);

		// With repeat off, pos stays at the last index, so the final frame omits the last
		// character; for loaded text that character is the trailing newline.
		if (pos == text.length() - 1) {
			if (repeat) {
				pos = 0; // reset
			}
		} else {
			pos++;
		}

		g.setFont(prevFont);
		g.setColor(prevColor);
	}

	public void reset() {
		pos = 0;
	}

	private void paintText(Graphics g, int dx, int dy) {
		String[] lines = text.substring(0, pos).split("\n");
		int lineHeight = fontSize + 3;

		int lineNo = 0;
		// Example: a height of 150 and font size 14 give lineHeight 17 and 150 / 17 - 1 = 7 lines.
		int lineMax = getHeight() / lineHeight - 1; // max lines currently
													// displayed

		if (lineMax > lines.length) {
			lineMax = lines.length;
		} else if (lines.length > lineMax) {
			lineNo = lines.length - lineMax;
		}

		for (int i = 0; i < lineMax; i++) {
			String line = lines[lineNo];
			String lineTr = line.trim();
			// trim changes the length only when the line has leading or trailing whitespace.
			if (((i + 1) == lineMax) && (line.length() == lineTr.length())) {
				line += "_"; // add cursor to the last line unless it is
								// padded with white space
			}

			g.drawString(line, this.getX() + dx, dy + this.getY() + (i + 1)
					* lineHeight);

			lineNo++;
		}
	}

	public static void main(String[] args) {
		final JFrame f = new JFrame();
		f.setLayout(null);
		f.getContentPane().setBackground(Color.BLACK);
		f.setSize(500, 220);
		f.setResizable(false);

		Pager p = Pager.getPager("register", 14);
		p.setForeground(Color.WHITE);
		p.setBounds(15, 15, 470, 150);
		f.add(p);
		f.getContentPane().add(p);

		f.validate();
		f.setVisible(true);

		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						sleep(50);
					} catch (Exception ex) {
						// nothing
					}

					f.repaint();
				}
			}
		}.start();
	}
}
