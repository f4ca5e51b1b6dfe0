package com.torridex.app.wsvideo;

import org.java_websocket.client.WebSocketClient;

import java.net.URI;

/** The signalling web socket client; callers override the open, message, close and error callbacks. */
public abstract class JWebSocketClient extends WebSocketClient {
    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }
}
