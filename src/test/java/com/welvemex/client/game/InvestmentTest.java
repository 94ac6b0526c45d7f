package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvemex.common.constants.Modes;
import com.welvemex.common.protocol.client.InvestmentRequest;
import com.welvemex.common.protocol.server.InvestmentNotification;
import com.welvemex.common.protocol.server.InvestmentResponse;

import org.junit.Test;

/**
 * Job 5: an investment is charged at once, settled by the response; the notification changes the
 * income.
 */
public class InvestmentTest {

	@Test
	public void investment() throws Exception {
		// the mode's default config, as a live game gets it
		GameFixture f = new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.VERSUS, null, null, 1, 2, 0, 0);
		f.run(301);

		assertFalse(f.pc().sendInvestment(1000));
		assertTrue(f.pc().sendInvestment(100));
		assertEquals(150, f.me().getRealCredits());
		assertEquals(new InvestmentRequest(f.round(), 100), f.last(InvestmentRequest.class));

		// only 80 were invested: the rest comes back, nothing is charged twice
		f.feed(new InvestmentResponse(f.round(), 0, 1, 100, 80));
		assertEquals(170, f.me().getRealCredits());
		f.feed(new InvestmentNotification(f.round(), 0, 4));
		assertEquals(54, f.me().getIncome());
	}
}
