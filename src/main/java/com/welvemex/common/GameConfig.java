/*
 * Holds the seven economy settings of a game and converts them to and from one space-separated
 * line. REGEXP matches that line, the Matcher constructor reads its groups, and toString writes
 * the fields back in the same order, so its output parses again with REGEXP. The per-creep getters
 * do not return the stored value; they treat it as a selector that picks one of a creep's own
 * values and gives it a sign.
 */
package com.welvemex.common;

import com.welvemex.common.constants.Creeps;

import java.util.regex.Matcher;

public class GameConfig {

	/**
	 * Seven groups in field order. The kill, send and send-income values may be negative; the two
	 * starting values and the interest rate are unsigned, and the flag is exactly 0 or 1.
	 */
	public static final String REGEXP = "(\\d+) (\\d+) (\\-?\\d+) (\\-?\\d+) (\\-?\\d+) (\\d+) (0|1)";

	private int startingCredits;
	private int startingIncome;
	private int creditsPerKill;
	private int creditsPerSend;
	private int incomePerSend;
	private int interestRate;
	private boolean transferCreeps;

	public GameConfig(int startingCredits, int startingIncome, int creditsPerKill, int creditsPerSend, int incomePerSend,
			int interestRate, boolean transferCreeps) {
		this.startingCredits = startingCredits;
		this.startingIncome = startingIncome;
		this.creditsPerKill = creditsPerKill;
		this.creditsPerSend = creditsPerSend;
		this.incomePerSend = incomePerSend;
		this.interestRate = interestRate;
		this.transferCreeps = transferCreeps;
	}

	/**
	 * offset is the number of groups that come before these seven in the pattern the Matcher used,
	 * so offset 0 reads groups 1 to 7. The Matcher must already have matched, and a number too
	 * large for int makes parseInt throw NumberFormatException.
	 */
	public GameConfig(Matcher m, int offset) {
		this(Integer.parseInt(m.group(offset + 1)), Integer.parseInt(m.group(offset + 2)),
				Integer.parseInt(m.group(offset + 3)), Integer.parseInt(m.group(offset + 4)),
				Integer.parseInt(m.group(offset + 5)), Integer.parseInt(m.group(offset + 6)), "1".equals(m
						.group(offset + 7)));
	}

	public int getStartingCredits() {
		return startingCredits;
	}

	public int getStartingIncome() {
		return startingIncome;
	}

	public int getCreditsPerKill() {
		return creditsPerKill;
	}

	public int getCreditsPerKill(Creeps c) {
		return calcPerType(creditsPerKill, c);
	}

	public int getCreditsPerSend() {
		return creditsPerSend;
	}

	public int getCreditsPerSend(Creeps c) {
		return calcPerType(creditsPerSend, c);
	}

	public int getIncomePerSend() {
		return incomePerSend;
	}

	public int getIncomePerSend(Creeps c) {
		return calcPerType(incomePerSend, c);
	}

	public int getInterestRate() {
		return interestRate;
	}

	public boolean isTransferCreeps() {
		return transferCreeps;
	}

	/**
	 * The setting selects a creep value instead of being an amount: 4 picks the bounty, 2 the
	 * income and 1 the price, and the negative codes return that value negated. Any other setting
	 * gives 0. For example, a creditsPerSend of -1 with a creep priced 10 yields -10.
	 */
	private int calcPerType(int changeType, Creeps c) {
		if (changeType == 4) {
			return c.getBounty();
		}
		if (changeType == -4) {
			return -c.getBounty();
		}
		if (changeType == 2) {
			return c.getIncome();
		}
		if (changeType == -2) {
			return -c.getIncome();
		}
		if (changeType == 1) {
			return c.getPrice();
		}
		if (changeType == -1) {
			return -c.getPrice();
		}

		return 0;
	}

	@Override
	public String toString() {
		// Writes the same order and the same 0/1 flag that REGEXP and the Matcher constructor
		// expect.
		return startingCredits + " " + startingIncome + " " + creditsPerKill + " " + creditsPerSend + " "
				+ incomePerSend + " " + interestRate + " " + (transferCreeps ? "1" : "0");
	}
}
