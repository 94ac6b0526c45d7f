package com.welvemex.common.protocol.client;

import com.weldelor.util.logger.Logger;
import com.welvemex.common.protocol.Message;

import java.util.function.Consumer;

/**
 * A message from the client to the server. send() hands it to the sender the client's uplink has
 * set (common knows nothing of the client); without one the message is logged and dropped.
 */
public abstract class ClientMessage extends Message {
	private static Logger logger = Logger.getLogger(ClientMessage.class.getName());

	private static volatile Consumer<ClientMessage> sender = null;

	public static void setSender(Consumer<ClientMessage> sender) {
		ClientMessage.sender = sender;
	}

	public void send() {
		Consumer<ClientMessage> s = sender;
		if (s == null) {
			logger.warn("No sender, dropped: " + this);
			return;
		}
		s.accept(this);
	}
}
