/*
 * Stand-in for the FunSDK library's WebSocketInfo: one state report of XMWebSocketManager
 * (1 open, 4 a text message, 0 closed or failed) and whether the socket is connected.
 */
package com.manager.websocket;

public class WebSocketInfo {
    private final int state;
    private final String strMsg;
    private final boolean connect;

    WebSocketInfo(int state, String strMsg, boolean connect) {
        this.state = state;
        this.strMsg = strMsg;
        this.connect = connect;
    }

    public int getState() {
        return state;
    }

    public String getStrMsg() {
        return strMsg;
    }

    public boolean isConnect() {
        return connect;
    }
}
