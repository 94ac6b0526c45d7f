package com.welvemex.client.ui.game;

import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.welvemex.client.game.Context;
import com.welvemex.client.game.ContextListener;
import com.welvemex.client.game.Game;
import com.welvemex.client.ui.common.ChatBox;
import com.welvemex.client.ui.common.ConfirmDialog;
import com.welvemex.client.ui.common.Screen;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.common.protocol.client.ExitGameNotification;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The screen of a running game: the game view at the left, the sidebar and the chat box at the
 * right. It listens to every context and goes back to the lobby once the game has stopped.
 */
public class GameScreen extends Screen implements ContextListener {
	private static Logger logger = Logger.getLogger(GameScreen.class.getName());

	/**
	 * The game view keeps the aspect of the contexts' view (672x700) at the full screen height.
	 */
	private static final int VIEW_WIDTH = 576;
	private static final int HEIGHT = 600;

	/**
	 * How long the results of a finished game stay visible before the lobby comes back.
	 */
	private static final int RESULTS_DELAY_MS = 5000;

	private Game game = null;
	private GameView gameView;
	private Sidebar sidebar;
	private ChatBox chatBox;

	private volatile boolean leaving = false;
	private volatile boolean stopped = false;
	private boolean backInLobby = false;
	private Timer backTimer = null;

	public GameScreen() {
		gameView = new GameView(this);
		gameView.setBounds(0, 0, VIEW_WIDTH, HEIGHT);
		add(gameView);

		sidebar = new Sidebar(this);
		sidebar.setBounds(VIEW_WIDTH, 0, 933 - VIEW_WIDTH, 385);
		add(sidebar);

		chatBox = new ChatBox(933 - VIEW_WIDTH - 8, HEIGHT - 393);
		chatBox.setBounds(VIEW_WIDTH + 4, 389, 933 - VIEW_WIDTH - 8, HEIGHT - 393);
		add(chatBox);
	}

	public void setGame(Game game) {
		this.game = game;
		sidebar.refreshLater();
	}

	public Game getGame() {
		return game;
	}

	public ChatBox getChatBox() {
		return chatBox;
	}

	public GameView getGameView() {
		return gameView;
	}

	public Sidebar getSidebar() {
		return sidebar;
	}

	public boolean isRecordReplay() {
		return commonClient.getConfig().isRecordReplay();
	}

	@Override
	public void start() {
		sidebar.refresh();
		// After the client has focused the screen itself: the keys go to the game view
		SwingUtilities.invokeLater(gameView::requestFocusInWindow);
	}

	@Override
	public void end() {
		if (backTimer != null) {
			backTimer.stop();
		}
	}

	/**
	 * Leaves the game: a running game only after the player confirmed it (the dialog blocks, so it
	 * runs on its own thread); the server is told before the game stops.
	 */
	public void leave() {
		if (game == null || !isRunning()) {
			backToLobby();
			return;
		}
		if (leaving) {
			return;
		}
		leaving = true;
		new Thread("Leave game") {
			public void run() {
				try {
					if (ConfirmDialog.showDialog(GameScreen.this.isShowing() ? GameScreen.this : null,
							Translator.__("Are you really sure that you want to leave this game?")) && isRunning()) {
						logger.info("Leaving " + game);
						if (game.isLive()) {
							new ExitGameNotification(game.getRoundId(), "quit").send();
						}
						game.stop(true);
					}
				} finally {
					leaving = false;
				}
			}
		}.start();
	}

	/**
	 * The game runs and has not yet told that it stops.
	 */
	boolean isRunning() {
		return !stopped && game.isRunning();
	}

	/**
	 * Goes back to the lobby once (on the EDT), unless a live game has taken this screen's place.
	 */
	private void backToLobby() {
		if (backInLobby || commonClient.getCurrentScreen() != this) {
			return;
		}
		backInLobby = true;
		if (backTimer != null) {
			backTimer.stop();
		}
		LobbyScreen.getInstance().backFromGame();
	}

	public void onNewRound(int incomeRound) {
		sidebar.refreshLater();
	}

	/**
	 * The game is over: its results stay visible a moment (or until "Back to lobby" is clicked).
	 */
	public void onGracefulStop() {
		stopped = true;
		// The game stopped within its last round: one more frame shows the results
		game.render(gameView.getDrawGraphics());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sidebar.refresh();
				backTimer = new Timer(RESULTS_DELAY_MS, e -> backToLobby());
				backTimer.setRepeats(false);
				backTimer.start();
			}
		});
	}

	public void onUngracefulStop() {
		stopped = true;
		SwingUtilities.invokeLater(this::backToLobby);
	}

	// ContextListener

	public void onContextCreditsChanged(Context context) {
		sidebar.refreshLater();
	}

	public void onContextIncomeChanged(Context context) {
		sidebar.refreshLater();
	}

	public void onContextLivesChanged(Context context) {
		sidebar.refreshLater();
	}

	public void onContextPaused(Context context, boolean paused) {
		chatBox.addLine("<i>" + (paused ? Translator.__("The game has been paused.") : Translator.__("The game continues.")) + "</i>");
		sidebar.refreshLater();
	}
}
