package com.welvemex.client.uplink;

import com.welvemex.common.protocol.server.ServerMessage;

/**
 * Receives what arrives over the Uplink, on the uplink's reader thread; onUplinkShutdown comes on
 * the thread that shuts the uplink down.
 */
public interface UplinkListener {

	public void onUplinkMessage(ServerMessage m);

	/**
	 * The connection failed or could not be made; the uplink keeps trying.
	 */
	public void onUplinkFailed();

	/**
	 * The connection is back after a failure.
	 */
	public void onUplinkReconnected();

	/**
	 * The uplink has been shut down on purpose.
	 */
	public void onUplinkShutdown();
}
