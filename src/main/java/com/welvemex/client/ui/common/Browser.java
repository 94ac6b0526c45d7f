package com.welvemex.client.ui.common;

import com.weldelor.util.logger.Logger;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A web page inside Swing: a JavaFX WebView in a JFXPanel. A click on a link calls onClick(url)
 * instead of navigating.
 */
public class Browser extends JFXPanel {

	private static Logger logger = Logger.getLogger(Browser.class.getName());

	private WebEngine engine = null;
	private String lastLoadedLocation = null;

	public Browser(final String url) {
		// The toolkit must live on when a web frame closes.
		Platform.setImplicitExit(false);
		final CountDownLatch created = new CountDownLatch(1);
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					WebView view = new WebView();
					engine = view.getEngine();
					engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
						if (state == Worker.State.SUCCEEDED) hookLinks();
					});
					setScene(new Scene(view));
				} finally {
					created.countDown();
				}
			}
		});
		// The view is made before this panel can be shown: the scene classes deadlock when the
		// JavaFX thread and the EDT initialize them at the same time.
		try {
			created.await();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		if (url != null) load(url);
	}

	public void load(final String url) {
		lastLoadedLocation = url;
		Platform.runLater(new Runnable() {
			public void run() {
				engine.load(url);
			}
		});
	}

	public void reload() {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.reload();
			}
		});
	}

	/**
	 * The url last given to load.
	 */
	public String getLastLoadedLocation() {
		return lastLoadedLocation;
	}

	/**
	 * Called on the EDT for a click on a link, with the link's absolute url. Loads it here unless
	 * overridden.
	 */
	public void onClick(String url) {
		load(url);
	}

	/**
	 * Turns every link of the loaded page into a call of onClick.
	 */
	private void hookLinks() {
		Document doc = engine.getDocument();
		if (doc == null) return;
		final String base = engine.getLocation();
		EventListener listener = ev -> {
			ev.preventDefault();
			String href = ((Element) ev.getCurrentTarget()).getAttribute("href");
			try {
				final String url = new URL(new URL(base), href).toString();
				SwingUtilities.invokeLater(() -> onClick(url));
			} catch (Exception ex) {
				logger.warn("Unable to follow link " + href + ": " + ex);
			}
		};
		NodeList links = doc.getElementsByTagName("a");
		for (int i = 0; i < links.getLength(); i++) {
			Element a = (Element) links.item(i);
			if (a.hasAttribute("href")) ((EventTarget) a).addEventListener("click", listener, false);
		}
	}
}
