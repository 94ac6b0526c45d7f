/*
 * Starts a loopback HTTP server whose JSON answer carries a version the test can change, points
 * the client's api argument at it, and checks upgradeRequired for a higher, an equal and a lower
 * reported version, then once more after the server has stopped.
 */
package com.welvemex.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class FullUpgradeDialogTest {

	@Test
	public void upgradeOnlyForANewerVersionThatTheApiReports() throws Exception {
		// "99.0" is above the client's own version, so the first check expects an upgrade; the
		// AtomicReference lets the server's handler thread see each value the test sets later.
		AtomicReference<String> version = new AtomicReference<String>("99.0");
		// Port 0 lets the system pick a free port, which is read back when the api URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ("{\"version\": \"" + version.get() + "\", \"ip\": \"127.0.0.1\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Map<String, String> args = new HashMap<String, String>();
		args.put("api", "http://localhost:" + server.getAddress().getPort() + "/");
		args.put("config", "/nonexistent/options.ini");
		CommonClient.createInstance(CommonClientTest.listener(), args);
		try {
			assertTrue(FullUpgradeDialog.upgradeRequired());
			// An equal version must not count as newer.
			version.set(CommonClient.getVersion());
			assertFalse(FullUpgradeDialog.upgradeRequired());
			version.set("0.9.12");
			assertFalse(FullUpgradeDialog.upgradeRequired());
		} finally {
			// The server is stopped before the last check, so that check sees no answer at all.
			server.stop(0);
		}
		// no answer: no upgrade
		assertFalse(FullUpgradeDialog.upgradeRequired());
	}
}
