package com.welvemex.client.themes;

import com.weldelor.util.logger.Logger;
import com.welvemex.client.CommonClient;
import com.welvemex.client.resources.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * The sounds of the user interface. Playing is silent when the sound is muted in the options or
 * when there is no sound device.
 */
public enum UISounds {

	CASH("cash"), COUNTER("counter"), GAMEOVER("gameover"), GAMESTART("gamestart"), HOVER("hover"), NUDGE("nudge"),
	SELECT("select"), WINNER("winner"), CLICK("click");

	private static Logger logger = Logger.getLogger(UISounds.class.getName());

	private static final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

	/**
	 * One daemon thread plays all sounds, so callers on the EDT or the tick thread never wait.
	 */
	private static final ExecutorService player = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Sound player");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Set once opening a line failed: the machine has no usable sound device.
	 */
	private static volatile boolean unavailable = false;

	private String resource;

	private UISounds(String name) {
		this.resource = "sounds/ui/" + name + ".wav";
	}

	public void play() {
		play(resource);
	}

	/**
	 * Plays a wav file from the client resources.
	 */
	static void play(final String resource) {
		CommonClient cc = CommonClient.getInstance();
		if (unavailable || (cc != null && cc.getConfig().isSoundMuted())) return;
		player.execute(() -> {
			if (unavailable) return;
			try {
				byte[] data = cache.get(resource);
				if (data == null) {
					data = ResourceUtil.getData(resource);
					if (data == null) return;
					cache.put(resource, data);
				}
				AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
				final Clip clip = AudioSystem.getClip();
				clip.addLineListener(e -> {
					if (e.getType() == LineEvent.Type.STOP) clip.close();
				});
				clip.open(in);
				clip.start();
			} catch (Exception ex) {
				unavailable = true;
				logger.warn("Sound is not available: " + ex);
			}
		});
	}
}
