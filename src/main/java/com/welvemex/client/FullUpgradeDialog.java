/*
 * Asks the REST api for the newest client version and, when it is newer than this client's, shows
 * a dialog that sends the player to the download page. upgradeRequired stores the reported version
 * in a static field that the dialog's text reads, so it has to run before the dialog is built;
 * otherwise the text shows "?". Closing the window, Download and Quit all end the process with
 * System.exit(0).
 */
package com.welvemex.client;

import com.weldelor.net.restapi.RestApi;
import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.welvemex.client.ui.common.Button;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Tells that this client is outdated: it offers the download page and ends the program.
 */
public class FullUpgradeDialog extends JDialog {

	private static Logger logger = Logger.getLogger(FullUpgradeDialog.class.getName());

	public static final String DOWNLOAD_URL = "http://www.towergame.example/download";

	/**
	 * The version the api reported last.
	 */
	private static String latestVersion = null;

	/**
	 * Asks the REST api (-api=URL) for the current version. True only when it answers with a
	 * version newer than this client's; no answer means no upgrade.
	 */
	public static boolean upgradeRequired() {
		// A missing or empty -api argument falls back to CommonClient.DEFAULT_API.
		String url = CommonClient.getInstance().getArgument("api");
		if (url == null || url.length() == 0) url = CommonClient.DEFAULT_API;
		// Any exception from building or querying the api is logged and counts as no upgrade, so a
		// failed check lets the client start.
		try {
			RestApi api = new RestApi(url, 1, 3000, null);
			if (!api.isAvailable()) return false;
			latestVersion = api.getVersion();
		} catch (Exception ex) {
			logger.warn("Version check failed: " + ex);
			return false;
		}
		// A positive comparison means the api's version is the newer one.
		boolean newer = compareVersions(latestVersion, CommonClient.getVersion()) > 0;
		logger.info("Current version " + latestVersion + ", this is " + CommonClient.getVersion() + (newer ? ": upgrade required" : ""));
		return newer;
	}

	/**
	 * Compares dotted versions number by number; a missing part counts as 0, so 1.10 is newer
	 * than 1.9 and 1.9 equals 1.9.0.
	 */
	static int compareVersions(String a, String b) {
		// Splits on runs of non-digits, so "1.10-beta2" gives [1, 10, 2]; a leading non-digit as
		// in "v1.2" gives an empty first part, which the empty check below reads as 0.
		String[] pa = a.trim().split("[^0-9]+"), pb = b.trim().split("[^0-9]+");
		// Example: "1.10" against "1.9" is equal at part 0, then 10 > 9 at part 1, so 1; "1.9"
		// against "1.9.0" pads the missing third part with 0 and returns 0.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = i < pa.length && pa[i].length() > 0 ? Long.parseLong(pa[i]) : 0;
			long y = i < pb.length && pb[i].length() > 0 ? Long.parseLong(pb[i]) : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}

	public FullUpgradeDialog(JFrame owner) {
		super(owner, Translator.__("Upgrade required"));
		setLayout(new BorderLayout());
		setResizable(false);
		// The window does nothing when closed by default; the listener below ends the program
		// instead, so the dialog cannot be dismissed to go on with this client.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		// The html wrapper makes the <br> a line break; %version% becomes the stored version, or
		// "?" when none was stored.
		JLabel label = new JLabel("<html>" + Translator.__("A new version of WelveMex (%version%) is available.<br>Please download and install it to go on playing.",
				"version", latestVersion != null ? latestVersion : "?") + "</html>");
		label.setBorder(new EmptyBorder(10, 10, 5, 10));
		add(label, BorderLayout.NORTH);

		JPanel buttons = new JPanel(new FlowLayout());
		buttons.setBorder(new EmptyBorder(5, 10, 10, 10));
		Button download = new Button(Translator.__("Download"));
		download.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CommonClient.getInstance().openBrowser(DOWNLOAD_URL);
				System.exit(0);
			}
		});
		buttons.add(download);
		Button quit = new Button(Translator.__("Quit"));
		quit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		buttons.add(quit);
		add(buttons, BorderLayout.SOUTH);
		// pack sizes the dialog first, because centring on the owner uses that size.
		pack();
		setLocationRelativeTo(owner);
	}
}
