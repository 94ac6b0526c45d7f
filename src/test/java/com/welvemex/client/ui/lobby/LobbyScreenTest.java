package com.welvemex.client.ui.lobby;

import static org.junit.Assert.*;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.ClientConfig;
import com.welvemex.client.CommonClient;
import com.welvemex.client.CommonClientTest;
import com.welvemex.common.constants.GraphicsQualities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LobbyScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Component find(Container c, String name) {
		for (Component k : c.getComponents()) {
			if (name.equals(k.getName()) || (k instanceof AbstractButton && name.equals(((AbstractButton) k).getText()))) return k;
			if (k instanceof Container && find((Container) k, name) != null) return find((Container) k, name);
		}
		return null;
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		File cfg = new File(tmp.getRoot(), "sub/options.ini");
		Map<String, String> args = new HashMap<String, String>();
		args.put("config", cfg.getPath());
		CommonClient cc = CommonClient.createInstance(CommonClientTest.listener(), args);
		cc.setPro(true);
		LobbyScreen lobby = LobbyScreen.getInstance();
		JDialog dialog = CommonClientTest.onEdt(() -> {
			lobby.openOptions();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && Translator.__("Options").equals(((JDialog) w).getTitle())) return (JDialog) w;
			}
			return null;
		});
		CommonClientTest.onEdt(() -> {
			((JComboBox<?>) find(dialog, "quality")).setSelectedItem(GraphicsQualities.LOW);
			((JComboBox<?>) find(dialog, "position")).setSelectedIndex(3);
			for (String box : new String[] {"interpolation", "soundMuted", "hoveredShortcuts", "recordReplay"}) ((AbstractButton) find(dialog, box)).doClick();
			((AbstractButton) find(dialog, Translator.__("Save"))).doClick();
			return null;
		});
		assertFalse(dialog.isDisplayable());

		ClientConfig read = new ClientConfig(cfg.getPath());
		assertEquals(GraphicsQualities.LOW, read.getGraphicsQuality());
		assertEquals(3, read.getPlayingPosition());
		assertFalse(read.isUseInterpolation());
		assertTrue(read.isSoundMuted());
		assertTrue(read.isHoveredShortcuts());
		assertTrue(read.isRecordReplay());
	}
}
