package com.welvemex.client.game;

import com.weldelor.util.logger.Logger;
import com.welvemex.client.CommonClient;
import com.welvemex.client.ui.lobby.LobbyPlayer;
import com.welvemex.common.GameConfig;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.protocol.client.KillCountNotification;

import java.util.Arrays;

/**
 * A player in a game: credits, income, kills, bets and whether still connected.
 *
 * Credits follow the lock step: a change with confirmed=false is the client's own action, charged at
 * once to the real balance and kept as unconfirmed; the same change comes back with confirmed=true
 * when the server echoes it and then only settles the unconfirmed part, so nothing is charged twice.
 */
public class Player {
	private static Logger logger = Logger.getLogger(Player.class.getName());

	private final int id;
	private final String name;
	private Context context = null;

	private long credits = 0;
	// Charged locally, not yet echoed by the server
	private long unconfirmed = 0;
	private int income = 0;

	// Index = creep type index - 1
	private final int[] unsentKills = new int[16];

	private int bets = 0;
	private boolean connected = true;

	/**
	 * The starting credits and income are set by the game (only for this client's player).
	 */
	public Player(LobbyPlayer player, GameConfig config) {
		this.id = player.getId();
		this.name = player.getName();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The balance to spend from, unconfirmed charges already taken off
	 */
	public synchronized long getRealCredits() {
		return credits;
	}

	public synchronized void setCredits(int credits, String reason) {
		this.credits = credits;
		this.unconfirmed = 0;
		log(reason);
	}

	public boolean decrementCredits(int amount, boolean confirmed, String reason) {
		return decrementCredits((long) amount, confirmed, reason);
	}

	/**
	 * Charges the amount. Unconfirmed: refused (false) when the balance is too low. Confirmed: settles
	 * an unconfirmed charge first and only charges what is left of the amount.
	 */
	public synchronized boolean decrementCredits(long amount, boolean confirmed, String reason) {
		if (!confirmed) {
			if (credits < amount) {
				return false;
			}
			credits -= amount;
			unconfirmed += amount;
		} else {
			long settled = Math.min(Math.max(amount, 0), unconfirmed);
			unconfirmed -= settled;
			credits -= amount - settled;
		}
		log(reason);
		return true;
	}

	public void incrementCredits(int amount, boolean confirmed, String reason) {
		incrementCredits((long) amount, confirmed, reason);
	}

	public synchronized void incrementCredits(long amount, boolean confirmed, String reason) {
		credits += amount;
		log(reason);
	}

	public int getIncome() {
		return income;
	}

	public void setIncome(int income, String reason) {
		this.income = income;
	}

	public void incrementIncome(int amount, String reason) {
		this.income += amount;
	}

	public synchronized void addKill(Creeps type) {
		unsentKills[type.getIndex() - 1]++;
	}

	/**
	 * Sends the kills since the last send, if this is this client's own player in a live game and there
	 * are any.
	 */
	public void sendKillCounts() {
		int[] counts;
		synchronized (this) {
			Integer clientId = CommonClient.getInstance().getClientId();
			if (context == null || !context.getGame().isLive() || clientId == null || clientId.intValue() != id) {
				return;
			}
			int n = 0;
			for (int k : unsentKills) {
				n += k;
			}
			if (n == 0) {
				return;
			}
			counts = unsentKills.clone();
			Arrays.fill(unsentKills, 0);
		}
		new KillCountNotification(context.getGame().getRoundId(), counts).send();
	}

	public int getBets() {
		return bets;
	}

	public void incrementBets() {
		bets++;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	private void log(String reason) {
		if (context != null && context.getGame().isDebugEnabled()) {
			logger.info(this + " credits " + credits + " (" + unconfirmed + " unconfirmed): " + reason);
		}
	}

	@Override
	public String toString() {
		return "Player(" + id + "/" + name + ")";
	}
}
