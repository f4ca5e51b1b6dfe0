/*
 * Stand-in for the FunSDK library's XMWebSocketManager (the library is served by no registry): one
 * web socket on the OkHttp client it is given; reports state 1 on open, 4 with each text message and
 * 0 on close or failure to its listeners, on the main looper.
 */
package com.manager.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.utils.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Socket callbacks pass through isCurrent, which drops callbacks from a socket the manager no
 * longer holds, sets the connected flag, and clears a closed socket so connectWebSocket can open a
 * new one. report then posts a WebSocketInfo to the listeners on the main looper. release clears
 * the listeners and the shared instance, so the next getInstance call makes a new manager.
 */
public class XMWebSocketManager {
    private static XMWebSocketManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<XMWebSocketListener> listeners = new CopyOnWriteArrayList<>();
    private OkHttpClient client = new OkHttpClient();
    private boolean printLog;
    private WebSocket webSocket;
    private volatile boolean connected;

    public interface XMWebSocketListener {
        void onWebSocketState(WebSocketInfo info);
    }

    public static synchronized XMWebSocketManager getInstance(Context context) {
        if (instance == null) {
            instance = new XMWebSocketManager();
        }
        return instance;
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void addXMWebSocketListener(XMWebSocketListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Opens the socket unless one is open or opening. */
    public synchronized void connectWebSocket(String url) {
        if (webSocket != null) {
            return;
        }
        log("connect " + url);
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (isCurrent(ws, true)) report(1, null);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (isCurrent(ws, true)) report(4, text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (isCurrent(ws, false)) report(0, reason);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (isCurrent(ws, false)) report(0, String.valueOf(t));
            }
        });
    }

    public boolean isWebSocketConnected() {
        return connected;
    }

    public synchronized boolean sendData(String data) {
        log("send " + data);
        return webSocket != null && webSocket.send(data);
    }

    public synchronized void closeWebSocket() {
        if (webSocket != null) {
            webSocket.close(1000, "close");
        }
    }

    /** Drops the listeners, cancels the socket and the instance. */
    public synchronized void release() {
        listeners.clear();
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        connected = false;
        instance = null;
    }

    /** For a callback of the current socket: sets the connected flag (and forgets the closed socket). */
    private synchronized boolean isCurrent(WebSocket ws, boolean open) {
        if (ws != webSocket) {
            return false;
        }
        connected = open;
        if (!open) {
            webSocket = null;
        }
        return true;
    }

    private void report(int state, String msg) {
        log("state " + state + (msg == null ? "" : " " + msg));
        WebSocketInfo info = new WebSocketInfo(state, msg, state != 0);
        mainHandler.post(() -> {
            for (XMWebSocketListener listener : listeners) {
                listener.onWebSocketState(info);
            }
        });
    }

    private void log(String msg) {
        if (printLog) {
            LogUtils.debugInfo("XMWebSocketManager", msg);
        }
    }
}
