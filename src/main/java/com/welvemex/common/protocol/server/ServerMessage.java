package com.welvemex.common.protocol.server;

import com.welvemex.common.protocol.Message;

/**
 * A message from the server to the client.
 */
public abstract class ServerMessage extends Message {
}
