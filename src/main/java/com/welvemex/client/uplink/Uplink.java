/*
 * Holds one TCP connection to the server on a daemon thread: run connects, stores the socket and
 * writer under writeLock, sends the login, then reads lines and passes each through dispatch. Any
 * IOException closes the connection, and after a RETRY_INTERVAL sleep the loop connects again
 * while the thread field still names the running thread. connect and shutdown change that field so
 * an old thread notices and quits. send writes from any thread under the same lock that close and
 * run use.
 */
package com.welvemex.client.uplink;

import com.weldelor.util.logger.Logger;
import com.welvemex.common.protocol.Message;
import com.welvemex.common.protocol.client.ClientMessage;
import com.welvemex.common.protocol.server.KeepAliveNotification;
import com.welvemex.common.protocol.server.LoginResponse;
import com.welvemex.common.protocol.server.ServerMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The one connection to the game server: text lines over TCP, read on their own thread, parsed
 * and handed to the current listener (the lobby or a running game). The login and keep-alive
 * answers go to the session listener (the CommonClient) instead. After a failure the uplink
 * tells both listeners once and tries again every RETRY_INTERVAL ms, sending the login message
 * first on every new connection.
 */
public class Uplink implements Runnable {

	private static Logger logger = Logger.getLogger(Uplink.class.getName());

	/**
	 * Both the connect timeout and the pause between attempts, in milliseconds.
	 */
	public static final int RETRY_INTERVAL = 5000;

	private static Uplink instance = null;

	public static synchronized Uplink getInstance() {
		if (instance == null) {
			instance = new Uplink();
		}
		return instance;
	}

	/**
	 * volatile, so the reader thread sees a listener set on another thread at once.
	 */
	private volatile UplinkListener listener = null;
	private volatile UplinkListener sessionListener = null;
	private volatile ClientMessage login = null;
	private String host = null;
	private int port = 0;

	/**
	 * Names the one reader thread allowed to go on; run exits as soon as this differs from its own
	 * thread.
	 */
	private volatile Thread thread = null;
	private Socket socket = null;
	private Writer out = null;
	private final Object writeLock = new Object();

	private Uplink() {
		// Every ClientMessage.send goes through this uplink's send.
		ClientMessage.setSender(this::send);
	}

	public void setListener(UplinkListener listener) {
		this.listener = listener;
	}

	public void setSessionListener(UplinkListener sessionListener) {
		this.sessionListener = sessionListener;
	}

	/**
	 * The message sent first on every connection.
	 */
	public void setLogin(ClientMessage login) {
		this.login = login;
	}

	public String getAddress() {
		return host + ":" + port;
	}

	/**
	 * Starts connecting (and reconnecting) on a new thread; an earlier connection is closed.
	 */
	public synchronized void connect(String host, int port) {
		// Stops any earlier thread without notifying, before the new host and port are set for the
		// new thread.
		shutdown(false);
		this.host = host;
		this.port = port;
		thread = new Thread(this, "Uplink " + host + ":" + port);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Closes the connection for good; with notify the listeners hear onUplinkShutdown.
	 */
	public synchronized void shutdown(boolean notify) {
		Thread t = thread;
		// Clearing the field first makes the old loop stop; closing the socket breaks a blocking
		// readLine, and the interrupt ends a retry sleep.
		thread = null;
		close();
		if (t != null) t.interrupt();
		if (notify) {
			logger.info("Uplink has been shut down");
			UplinkListener l = listener, s = sessionListener;
			if (l != null) l.onUplinkShutdown();
			// A listener that is also the session listener hears this only once.
			if (s != null && s != l) s.onUplinkShutdown();
		}
	}

	public void send(ClientMessage m) {
		synchronized (writeLock) {
			if (out == null) {
				// Before the first connection and after close, messages are dropped, not queued.
				logger.warn("Not connected, dropping " + m.compile());
				return;
			}
			try {
				// Each message is one line, compile() plus a newline, flushed at once.
				out.write(m.compile() + "\n");
				out.flush();
			} catch (IOException ex) {
				// The reader notices the broken connection and reconnects.
				logger.warn("Unable to send " + m.compile() + ": " + ex);
			}
		}
	}

	private void close() {
		synchronized (writeLock) {
			// Nulled under the lock, so send drops messages instead of writing to the closed
			// socket.
			out = null;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
				}
				socket = null;
			}
		}
	}

	public void run() {
		Thread self = Thread.currentThread();
		boolean failed = false;
		while (thread == self) {
			try {
				Socket s = new Socket();
				// An attempt gives up after RETRY_INTERVAL ms, 5 s for an unreachable host.
				s.connect(new InetSocketAddress(host, port), RETRY_INTERVAL);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				synchronized (writeLock) {
					// Checked under the lock, so a shutdown that ran during connect is not undone
					// by storing this socket.
					if (thread != self) {
						s.close();
						return;
					}
					socket = s;
					out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
				}
				logger.info("Connected to " + getAddress());
				// Reconnected fires only after a failure, not on the first connection.
				if (failed) {
					failed = false;
					fire(false);
				}
				ClientMessage lm = login;
				// The login goes out on each new connection before any line is read.
				if (lm != null) send(lm);
				String line;
				while ((line = in.readLine()) != null) {
					dispatch(line);
				}
				// A clean end of stream is treated as a failure, so the retry path below runs.
				throw new IOException("Connection closed by the server");
			} catch (IOException ex) {
				// A thread that was replaced or shut down quits without notifying or retrying.
				if (thread != self) return;
				close();
				// Failed fires once per outage; later attempts only sleep and retry until one
				// connects.
				if (!failed) {
					failed = true;
					logger.warn("Connection to " + getAddress() + " failed: " + ex.getMessage() + ", retrying every " + RETRY_INTERVAL + " ms");
					fire(true);
				}
				try {
					Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					// An interrupt from shutdown ends the thread.
					return;
				}
			}
		}
	}

	private void fire(boolean failed) {
		UplinkListener l = listener, s = sessionListener;
		// The session listener is skipped when it is the same object as the listener, so nobody is
		// told twice; a listener that throws is logged and the other still runs.
		for (UplinkListener u : new UplinkListener[] {l, s != l ? s : null}) {
			if (u == null) continue;
			try {
				if (failed) u.onUplinkFailed();
				else u.onUplinkReconnected();
			} catch (RuntimeException ex) {
				logger.error("Uplink listener failed", ex);
			}
		}
	}

	private void dispatch(String line) {
		if (line.trim().length() == 0) return;
		Message m;
		try {
			m = Message.parse(line);
		} catch (Exception ex) {
			logger.warn("Unable to parse message: " + line + " (" + ex + ")");
			return;
		}
		if (!(m instanceof ServerMessage)) {
			logger.warn("Not a server message: " + line);
			return;
		}
		// LoginResponse and KeepAliveNotification go to the session listener even while a game
		// holds the listener; all other server messages go to the current listener.
		UplinkListener l = (m instanceof LoginResponse || m instanceof KeepAliveNotification) ? sessionListener : listener;
		if (l == null) {
			logger.warn("No listener for " + line);
			return;
		}
		try {
			// A listener's exception is logged, so the read loop keeps going.
			l.onUplinkMessage((ServerMessage) m);
		} catch (RuntimeException ex) {
			logger.error("Unable to handle " + line, ex);
		}
	}
}
