package com.welvemex.client.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvemex.client.game.towers.Tower;
import com.welvemex.common.Point;
import com.welvemex.common.constants.Creeps;
import com.welvemex.common.constants.GraphicsQualities;
import com.welvemex.common.constants.Modes;
import com.welvemex.common.constants.Towers;
import com.welvemex.common.protocol.client.BuildCreepRequest;
import com.welvemex.common.protocol.client.SellTowerRequest;
import com.welvemex.common.protocol.server.ChatMessage;
import com.welvemex.common.protocol.server.ClientQuitNotification;
import com.welvemex.common.protocol.server.CreepBuiltNotification;
import com.welvemex.common.protocol.server.NudgedNotification;
import com.welvemex.common.protocol.server.PausedNotification;
import com.welvemex.common.protocol.server.SyncUpdate;
import com.welvemex.common.protocol.server.TowerBuiltNotification;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 7: spectating, sandbox, nudge, pause, chat and a player quitting, through the messages a game gets.
 */
public class SessionTest {

	/** The chat lines of the game screen as plain text */
	private static String chat(GameFixture f) throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
		return f.screen.getChatBox().getText().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
	}

	@Test
	public void spectatingAndSandbox() throws Exception {
		// no own seat: spectating, not pausable; the others' creeps still walk, a nudge is ignored
		GameFixture f = new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.VERSUS, null, null, 2, 3, 0, 0);
		assertTrue(f.game.isSpectating());
		assertFalse(f.game.isPausable());
		assertNull(f.pc());
		f.run(301);
		f.feed(new CreepBuiltNotification(f.round(), 0, 5, Creeps.RUNNER, 3, 0, false, false));
		f.game.onUplinkMessage(new NudgedNotification(2, new Point(30, 40)));
		f.run(20);
		assertEquals(1, f.game.getContextByIndex(0).getCreepsCopy().length);
		f.run(300);
		assertEquals(0, f.game.getContextByIndex(0).getCreepsCopy().length);
		assertTrue(f.sent.isEmpty());

		// sandbox: a sent creep is built here, not asked for; it costs a life here; reset restores all
		f = new GameFixture(GameFixture.map(GameFixture.ROW_MAP), Modes.SANDBOX, null, null, 1);
		f.run(301);
		long credits = f.me().getRealCredits();
		assertTrue(f.pc().sendCreep(Creeps.RUNNER));
		assertEquals(1, f.pc().getCreepsCopy().length);
		assertTrue(f.me().getRealCredits() < credits);
		assertTrue(f.sent(BuildCreepRequest.class).isEmpty());
		f.run(400);
		assertEquals(0, f.pc().getCreepsCopy().length);
		assertEquals(19, f.pc().getLives());
		f.pc().resetSandbox();
		assertEquals(20, f.pc().getLives());
		assertEquals(Modes.SANDBOX.getStartCredits(), f.me().getRealCredits());
	}

	@Test
	public void nudgePauseAndChat() throws Exception {
		GameFixture f = new GameFixture(GameFixture.ROW_MAP, 1, 2, 0, 0);
		PlayerContext pc = f.pc();

		// a nudge paints its cross through the position and tells who sent it
		f.game.onUplinkMessage(new NudgedNotification(1, new Point(30, 40)));
		BufferedImage img = new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		pc.paint(g, GraphicsQualities.LOW);
		g.dispose();
		Rectangle b = pc.getBounds();
		assertEquals(0x00ffff, img.getRGB(b.x + 200, b.y + 40) & 0xffffff);
		assertEquals(0x00ffff, img.getRGB(b.x + 30, b.y + 200) & 0xffffff);
		assertTrue(chat(f), chat(f).contains("p1 highlighted a position!"));

		// chat lines reach the game's chat box, escaped
		f.game.onUplinkMessage(new ChatMessage("p2", "hi <all>", false));
		assertTrue(chat(f), chat(f).contains("p2: hi &lt;all&gt;"));

		// the own pause stops the rounds and the actions until the game is unpaused
		f.game.onUplinkMessage(new PausedNotification(1, true, false, 60000));
		assertTrue(f.game.isPaused() && f.game.isUnpausable());
		f.game.onUplinkMessage(new SyncUpdate(5));
		f.game.onTick(false); // a catch-up round left from the countdown runs paused or not
		long round = f.round();
		for (int i = 0; i < 10; i++) f.game.onTick(false);
		assertEquals(round, f.round());
		assertFalse(pc.sendCreep(Creeps.RUNNER));
		assertTrue(chat(f).contains("The game has been paused."));
		f.game.onUplinkMessage(new PausedNotification(1, false, true, 0));
		assertFalse(f.game.isPaused() || f.game.isPausable());
		f.run(0);
		assertEquals(f.game.getServerRoundId(), f.round());
		assertTrue(pc.sendCreep(Creeps.RUNNER));
		assertTrue(chat(f).contains("The game continues."));
	}

	@Test
	public void playerQuitting() throws Exception {
		// two players share one context; a tower of the mate is his until he quits
		GameFixture f = new GameFixture("name Wide\nsize 32 16\nway 0,0 31,0\n", 1, 2, 0, 0);
		f.feed(new TowerBuiltNotification(f.round(), 0, 9, Towers.GUN1, new Point(5, 1), 2, 0));
		f.run(1);
		Tower t = f.pc().findTower(9);
		f.pc().setSelectedTower(t);
		assertFalse(f.pc().sellSelectedTower());
		f.game.onUplinkMessage(new ClientQuitNotification(2, "p2"));
		assertTrue(chat(f).contains("p2 has left"));
		f.pc().setSelectedTower(t);
		assertTrue(f.pc().sellSelectedTower());
		assertEquals(9, f.last(SellTowerRequest.class).getTowerId());
	}
}
