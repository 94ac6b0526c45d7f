/*
 * Runs RestApi against an in-process HTTP server whose reply depends on the path's ending: the
 * version document at /api, an error object, a 500 status, non-JSON text, or else an echo of the
 * method and parsed body. Observer callbacks queue each outcome, and next() takes them one at a
 * time on the test thread.
 */
package com.weldelor.net.restapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestApiTest {

	private HttpServer server;
	private String base;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Each outcome as { "result" or "error", call, data or message, info } */
	private final BlockingQueue<Object[]> outcomes = new LinkedBlockingQueue<Object[]>();
	private final RestObserver observer = new RestObserver() {
		public void onRestResult(RestCall call, Object data) { outcomes.add(new Object[] { "result", call, data, null }); }
		public void onRestError(RestCall call, Object message, Map<String, Object> info) { outcomes.add(new Object[] { "error", call, message, info }); }
	};

	@Before
	@SuppressWarnings("unchecked")
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which base reads back after start.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8), reply;
			// Each request is recorded as method plus full URI, query included, so the credential
			// encoding can be checked.
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			int status = 200;
			if(path.equals("/api")) reply = "{\"version\":\"1.4\",\"ip\":\"127.0.0.1\"}";
			else if(path.endsWith("/denied")) reply = "{\"error\":\"denied\",\"info\":{\"level\":2}}";
			else if(path.endsWith("/broken")) { status = 500; reply = "{}"; }
			else if(path.endsWith("/text")) reply = "<html>no json</html>";
			else {
				JSONObject echo = new JSONObject();
				echo.put("method", ex.getRequestMethod());
				echo.put("body", JSONValue.parse(body));
				reply = echo.toJSONString();
			}
			byte data[] = reply.getBytes(UTF_8);
			ex.sendResponseHeaders(status, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() { server.stop(0); }

	private Object[] next() throws InterruptedException {
		// Waits at most ten seconds for an outcome, so a lost callback fails the test instead of
		// hanging it.
		Object outcome[] = outcomes.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", outcome);
		return outcome;
	}

	@Test
	public void methodsReachOnRestResultWithParsedJson() throws Exception {
		RestApi api = new RestApi(base, 1, 5000, null);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("tower", "splash \u00e9t\u00e9");
		// A Long, since json-simple parses integers as Long and the echoed map must equal this
		// one.
		data.put("level", 3L);
		api.get(base + "/towers", observer);
		api.post(base + "/towers", data, observer);
		api.put(base + "/towers/1", data, observer);
		api.delete(base + "/towers/1", observer);
		// The four calls above are expected to finish in the order they were made.
		for(String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			Object outcome[] = next();
			assertEquals("result", outcome[0]);
			Map<?, ?> json = (Map<?, ?>)outcome[2];
			assertEquals(method, json.get("method"));
			// Only POST and PUT send the map, which comes back as the parsed body.
			assertEquals(method.startsWith("P") ? data : null, json.get("body"));
			assertSame(json, ((RestCall)outcome[1]).getResponseData());
		}
	}

	@Test
	public void errorKeyBadStatusNoJsonAndNoServerReachOnRestError() throws Exception {
		RestApi api = new RestApi(base, 1, 5000, null);
		api.get(base + "/denied", observer);
		api.get(base + "/broken", observer);
		api.get(base + "/text", observer);
		Object outcome[] = next();
		assertEquals("denied", outcome[2]);
		// The info object from the error reply arrives as a map, its number again a Long.
		assertEquals(2L, ((Map<?, ?>)outcome[3]).get("level"));
		outcome = next();
		// A 500 status gives the message httperror and no info.
		assertArrayEquals(new Object[] { "error", "httperror", null }, new Object[] { outcome[0], outcome[2], outcome[3] });
		outcome = next();
		assertTrue(outcome[2] instanceof ParseException);
		// Unparseable text gives the ParseException as the message, with the raw reply under
		// strdata and no response data on the call.
		assertEquals("<html>no json</html>", ((Map<?, ?>)outcome[3]).get("strdata"));
		assertNull(((RestCall)outcome[1]).getResponseData());

		server.stop(0);
		api.get(base + "/towers", observer);
		// With the server gone the call fails with an IOException, and the api then reports itself
		// unavailable.
		assertTrue(next()[2] instanceof IOException);
		assertFalse(api.isAvailable());
	}

	@Test
	public void isAvailableReadsVersionAndCredentialsAreAddedAndMasked() throws Exception {
		RestApi api = new RestApi(base, 1, 5000, "key:s3cret&x");
		assertTrue(api.isAvailable());
		assertEquals("1.4", api.getVersion());
		assertEquals("127.0.0.1", api.getRemoteAddress());
		// isAvailable requests base itself, with the credentials as a URL-encoded query parameter
		// in which ':' and '&' are escaped.
		assertEquals("GET /api?api:credentials=key%3As3cret%26x", requests.get(0));

		RestCall call = api.prepareGet(base + "/towers?page=2", observer);
		assertEquals(base + "/towers?page=2&api:credentials=key%3As3cret%26x", call.getRequestUrl());
		// toString hides the credential value behind ***.
		assertEquals("RestCall(GET " + base + "/towers?page=2&api:credentials=*** empty)", call.toString());
		// a key without a value stands bare, as in the map form
		assertEquals(base + "?page&tower=arrow+2", RestApi.buildUrl(base, "page", null, "tower", "arrow 2"));
		// run() makes the prepared call, and its result arrives through the observer like the
		// others.
		call.run();
		assertEquals("GET", ((Map<?, ?>)next()[2]).get("method"));
		assertFalse(new RestApi(base + "/broken", 1, 5000, null).isAvailable());
	}

}
