/*
 * The sidebar lays out, once and with absolute bounds, the status labels, one button per base
 * tower type in rows of four, sixteen creep buttons in two rows of eight, the invest, reset and
 * leave row, a panel for the selected tower and a help text. Button actions call the game's player
 * context directly. refresh reads the game's state and sets the texts, the enabled flags and what
 * is visible, and refreshLater brings calls from other threads onto the EDT, merging them.
 * drawPreview fills an image that previewView paints, both under that image's lock. The refreshing
 * flag keeps refresh's own combo box changes from being sent as a strategy change.
 */
package com.welvemex.client.ui.game;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.game.Context;
import com.welvemex.client.game.Game;
import com.welvemex.client.game.Player;
import com.welvemex.client.game.PlayerContext;
import com.welvemex.client.game.towers.Tower;
import com.welvemex.client.ui.common.Button;
import com.welvemex.client.ui.common.CheckBox;
import com.welvemex.client.ui.common.ComboBox;
import com.welvemex.client.ui.common.TextField;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Strategies;
import com.welvemex.common.constants.Towers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The right side of the game screen: the player's credits, income, lives and the income round;
 * the towers to build, the creeps to send, the investment; the actions on the selected tower.
 */
public class Sidebar extends JPanel {

	/**
	 * The strategies a player can choose (keys 1 to 4); DISABLED goes through "disable".
	 */
	static final Strategies[] STRATEGIES = { Strategies.FIRST, Strategies.LAST, Strategies.WEAKEST, Strategies.STRONGEST };

	private static final Font font = new Font("Verdana", Font.PLAIN, 11);
	private static final Font smallFont = new Font("Verdana", Font.PLAIN, 9);
	private static final int PREVIEW_SIZE = 100;

	private GameScreen screen;

	private JLabel creditsLabel, incomeLabel, livesLabel, roundLabel;
	private final Map<Towers, Button> towerButtons = new LinkedHashMap<Towers, Button>();
	private final Map<Creeps, Button> creepButtons = new LinkedHashMap<Creeps, Button>();
	private TextField investField;
	private Button investButton, resetButton, leaveButton;

	private JPanel towerPanel;
	private JLabel towerLabel;
	private Button upgradeButton, sellButton;
	private ComboBox strategyBox;
	private CheckBox lockBox, disableBox;
	private final BufferedImage preview = new BufferedImage(PREVIEW_SIZE, PREVIEW_SIZE, BufferedImage.TYPE_INT_RGB);
	private JComponent previewView;

	/**
	 * The default foreground of a tower button, put back when its tower is no longer chosen.
	 */
	private Color buttonForeground = null;
	/**
	 * True while refresh runs on the EDT.
	 */
	private boolean refreshing = false;
	/**
	 * True while a refresh is queued and has not started yet.
	 */
	private final AtomicBoolean refreshQueued = new AtomicBoolean(false);

	public Sidebar(GameScreen screen) {
		this.screen = screen;
		setLayout(null);
		setOpaque(false);

		creditsLabel = label(this, 5, 5, 170);
		incomeLabel = label(this, 180, 5, 170);
		livesLabel = label(this, 5, 24, 170);
		roundLabel = label(this, 180, 24, 170);

		int i = 0;
		for (final Towers type : Towers.getBaseTypes()) {
			// Column i % 4 and row i / 4: the fifth tower (i = 4) sits at x 5, y 75.
			Button b = button(this, type.getName() + " (" + type.getPrice() + ")", 5 + (i % 4) * 87, 48 + (i / 4) * 27, 84, 24, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PlayerContext pc = getPlayerContext();
					// Clicking the chosen tower again cancels it; choosing a tower clears the
					// selected tower.
					Towers chosen = pc.getTowerToBuild() == type ? null : type;
					pc.setTowerToBuild(chosen);
					if (chosen != null) {
						pc.setSelectedTower(null);
					}
					refresh();
				}
			});
			b.setFont(font);
			// Every tower button has the same default foreground, so keeping the last one is
			// enough.
			buttonForeground = b.getForeground();
			towerButtons.put(type, b);
			i++;
		}

		// Rounds the row count up: six towers take two rows, so y = 48 + 54 + 3 = 105.
		int y = 48 + ((i + 3) / 4) * 27 + 3;
		for (i = 1; i <= 16; i++) {
			final Creeps type = Creeps.forIndex(i);
			// The creep index runs from 1 to 16: column (i - 1) % 8 and row (i - 1) / 8.
			Button b = button(this, type.getName(), 5 + ((i - 1) % 8) * 43, y + ((i - 1) / 8) * 25, 42, 23, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With Shift held, a click sends a whole wave instead of one creep.
					if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
						getPlayerContext().sendCreepsWave(type);
					} else {
						getPlayerContext().sendCreep(type);
					}
				}
			});
			b.setFont(smallFont);
			Color color = new Color(type.getColor());
			b.setBackground(color);
			// A weighted brightness from 0 to 2550 picks the text colour: blue (0,0,255) gives
			// 255, so white text; yellow (255,255,0) gives 2295, so black text.
			b.setForeground(color.getRed() * 3 + color.getGreen() * 6 + color.getBlue() < 1000 ? Color.WHITE : Color.BLACK);
			b.setToolTipText(Translator.__("%name%: costs %price%, income +%income%, health %health% (Shift: a wave)",
					"name", type.getName(), "price", "" + type.getPrice(), "income", "" + type.getIncome(), "health", "" + type.getHealth()));
			creepButtons.put(type, b);
		}

		y += 55;
		investField = new TextField();
		investField.setBounds(5, y, 70, 24);
		ActionListener invest = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A number that cannot be parsed clears the field, and a valid one clears it
					// only if sendInvestment returns true. Either way the focus goes back to the
					// game view so the keys work again.
					if (getPlayerContext().sendInvestment(Long.parseLong(investField.getText().trim()))) {
						investField.setText("");
					}
				} catch (NumberFormatException ex) {
					investField.setText("");
				}
				screen.getGameView().requestFocusInWindow();
			}
		};
		investField.addActionListener(invest);
		add(investField);
		investButton = button(this, Translator.__("Invest"), 80, y, 70, 24, invest);
		resetButton = button(this, Translator.__("Reset"), 155, y, 70, 24, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getPlayerContext().resetSandbox();
				refresh();
			}
		});
		leaveButton = button(this, Translator.__("Leave game"), 230, y, 122, 24, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				screen.leave();
			}
		});

		// The selected tower
		y += 30;
		// refresh shows this panel only while a tower is selected.
		towerPanel = new JPanel(null);
		towerPanel.setOpaque(false);
		towerPanel.setBounds(0, y, 357, PREVIEW_SIZE + 4);
		add(towerPanel);
		previewView = new JComponent() {
			protected void paintComponent(Graphics g) {
				// Locking the same image as drawPreview keeps this component from painting a
				// half-drawn preview.
				synchronized (preview) {
					g.drawImage(preview, 0, 0, null);
				}
			}
		};
		previewView.setBounds(5, 0, PREVIEW_SIZE, PREVIEW_SIZE);
		towerPanel.add(previewView);
		towerLabel = label(towerPanel, 110, 0, 242);
		upgradeButton = button(towerPanel, "", 110, 20, 120, 24, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getPlayerContext().upgradeSelectedTower();
				refresh();
			}
		});
		sellButton = button(towerPanel, "", 235, 20, 117, 24, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getPlayerContext().sellSelectedTower();
				refresh();
			}
		});
		strategyBox = new ComboBox();
		for (Strategies s : STRATEGIES) {
			strategyBox.addItem(s);
		}
		strategyBox.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, value != null ? ((Strategies) value).getName() : "", index, selected, focus);
			}
		});
		strategyBox.setBounds(110, 49, 120, 24);
		// Like the buttons, it keeps the keys with the game view.
		strategyBox.setFocusable(false);
		strategyBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selections made by refresh itself are not sent back as a strategy change.
				if (!refreshing) {
					getPlayerContext().changeSelectedTowerStrategy((Strategies) strategyBox.getSelectedItem());
				}
			}
		});
		towerPanel.add(strategyBox);
		lockBox = checkBox(Translator.__("Locked"), 235, 49);
		disableBox = checkBox(Translator.__("Disabled"), 235, 75);

		JLabel help = label(this, 5, y + PREVIEW_SIZE + 8, 347);
		help.setFont(smallFont);
		help.setVerticalAlignment(JLabel.TOP);
		// The help text fills the space from its top down to y 385.
		help.setSize(347, 385 - help.getY());
		help.setText(Translator.__("<html>Click: build / select &middot; Right click: cancel &middot; Ctrl+click: highlight a position "
				+ "&middot; U upgrade &middot; S sell &middot; L lock &middot; D disable &middot; 1-4 strategy &middot; P pause "
				+ "&middot; M sound &middot; Enter chat &middot; Esc leave</html>"));
	}

	private JLabel label(Container parent, int x, int y, int w) {
		JLabel l = new JLabel();
		l.setFont(font);
		l.setForeground(Color.WHITE);
		l.setBounds(x, y, w, 18);
		parent.add(l);
		return l;
	}

	private Button button(Container parent, String text, int x, int y, int w, int h, ActionListener listener) {
		Button b = new Button(text);
		b.setBounds(x, y, w, h);
		// No margin, so the texts fit into buttons as narrow as 42 pixels.
		b.setMargin(new Insets(0, 0, 0, 0));
		// The keys stay with the game view
		b.setFocusable(false);
		b.addActionListener(listener);
		parent.add(b);
		return b;
	}

	private CheckBox checkBox(String text, int x, int y) {
		final CheckBox c = new CheckBox(text);
		c.setBounds(x, y, 117, 24);
		c.setFocusable(false);
		c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// lockBox is still null while its own box is being built, but this comparison only
				// runs on a click, after both fields are set.
				if (c == lockBox) {
					getPlayerContext().toggleLockStrategy();
				} else {
					getPlayerContext().toggleDisabled();
				}
			}
		});
		towerPanel.add(c);
		return c;
	}

	/**
	 * Used by the listeners; it needs a game that is already set.
	 */
	private PlayerContext getPlayerContext() {
		return screen.getGame().getPlayerContext();
	}

	/**
	 * Draws the surroundings of the selected tower for the preview (on the game's thread).
	 */
	void drawPreview(Context context, GraphicsQualities quality) {
		// With nothing selected, the image keeps its last content; refresh hides the panel anyway.
		if (context.getSelectedTower() == null) {
			return;
		}
		synchronized (preview) {
			Graphics2D g = preview.createGraphics();
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, PREVIEW_SIZE, PREVIEW_SIZE);
			context.drawTowerSelection(g, quality, PREVIEW_SIZE, PREVIEW_SIZE);
			g.dispose();
		}
		// repaint only schedules the painting on the EDT, so it may be called from the drawing
		// thread.
		previewView.repaint();
	}

	public void onSelectionChanged() {
		refreshLater();
	}

	public void onContextGameOver(Context context) {
		refreshLater();
	}

	/**
	 * Refreshes on the EDT; calls coming in before it ran are merged.
	 */
	public void refreshLater() {
		// Only the first caller schedules a run. The flag is cleared before refresh, so a call
		// made during refresh queues one more.
		if (refreshQueued.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshQueued.set(false);
					refresh();
				}
			});
		}
	}

	/**
	 * Shows the game's state (on the EDT).
	 */
	public void refresh() {
		Game game = screen.getGame();
		if (game == null) {
			return;
		}
		refreshing = true;
		PlayerContext pc = game.getPlayerContext();
		Player self = pc != null ? pc.getSelf() : null;

		// The counter is clamped so a negative value shows as 0.
		roundLabel.setText(Translator.__("Round %round% (next in %counter%)", "round", "" + game.getIncomeRound(), "counter", "" + Math.max(0, game.getIncomeCounter())));
		if (self != null) {
			creditsLabel.setText(Translator.__("Credits: %credits%", "credits", "" + self.getRealCredits()));
			incomeLabel.setText(Translator.__("Income: %income%", "income", "" + self.getIncome()));
			livesLabel.setText(Translator.__("Lives: %lives%", "lives", "" + pc.getLives()));
		} else {
			creditsLabel.setText(game.isReplay() ? Translator.__("Replay") : Translator.__("Spectating"));
			incomeLabel.setText("");
			livesLabel.setText("");
		}

		// Building, sending, investing and the tower actions need a player of one's own in an
		// active context, in a game that runs and is not paused.
		boolean active = self != null && pc.isActive() && !game.isPaused() && screen.isRunning();
		for (Map.Entry<Towers, Button> e : towerButtons.entrySet()) {
			e.getValue().setEnabled(active);
			boolean chosen = active && pc.getTowerToBuild() == e.getKey();
			e.getValue().setForeground(chosen ? new Color(200, 0, 0) : buttonForeground);
			e.getValue().setFont(chosen ? font.deriveFont(Font.BOLD) : font);
		}
		for (Button b : creepButtons.values()) {
			b.setEnabled(active && game.getMode().canPlayerSendCreeps());
		}
		// A zero interest rate disables investing.
		boolean investable = active && game.getConfig().getInterestRate() != 0;
		investField.setEnabled(investable);
		investButton.setEnabled(investable);
		// Reset is shown only to a player in sandbox mode and works only while active.
		resetButton.setVisible(self != null && game.getMode() == Modes.SANDBOX);
		resetButton.setEnabled(active);
		// Both texts trigger leave, which goes straight back to the lobby once the game no longer
		// runs.
		leaveButton.setText(screen.isRunning() ? Translator.__("Leave game") : Translator.__("Back to lobby"));

		Tower tower = pc != null ? pc.getSelectedTower() : null;
		towerPanel.setVisible(tower != null);
		if (tower != null) {
			Towers type = tower.getType();
			Towers next = type.getNext();
			// active is checked first, so self is not null here. Sell, strategy, lock and disable
			// share this check; upgrade has its own.
			boolean accessible = active && pc.isTowerAccessible(self.getId(), tower);
			towerLabel.setText(Translator.__("%name%, level %level%", "name", type.getName(), "level", "" + type.getLevel()));
			upgradeButton.setText(next != null ? Translator.__("Upgrade (%price%)", "price", "" + next.getPrice()) : Translator.__("Top level"));
			upgradeButton.setEnabled(active && next != null && pc.isTowerUpgradeable(self.getId(), tower));
			sellButton.setText(Translator.__("Sell (%price%)", "price", "" + type.getSellPrice()));
			sellButton.setEnabled(accessible);
			// The box is set only when the strategy differs, which avoids needless action events.
			if (strategyBox.getSelectedItem() != tower.getStrategy().getType()) {
				strategyBox.setSelectedItem(tower.getStrategy().getType());
			}
			// A disabled tower's strategy cannot be changed until it is enabled again.
			strategyBox.setEnabled(accessible && !tower.isDisabled());
			lockBox.setSelected(tower.getStrategy().isLocked());
			lockBox.setEnabled(accessible);
			disableBox.setSelected(tower.isDisabled());
			disableBox.setEnabled(accessible);
		}
		refreshing = false;
	}
}
