/*
 * Stand-in for the YL signalling server and the YL devices behind it (a cloud service and device
 * firmware outside this project), on loopback. A Java-WebSocket server that knows the device ids it
 * is given; start(...) points RcYlVideoController.YL_SIGNAL_URL at it. The devices send no media:
 * their ICE candidate names the server's port and nothing connects to it.
 */
package com.torridex.standin.yl;

import com.torridex.app.RcYlVideoController;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class YlSignalServer extends WebSocketServer {
    /** One call between an app client and a device, by the client's sessionId. */
    public static class Session {
        public final String clientId;
        public final String deviceId;
        public volatile String offer;
        public volatile String answer;
        public volatile boolean ended;

        Session(String clientId, String deviceId) {
            this.clientId = clientId;
            this.deviceId = deviceId;
        }
    }

    private final Set<String> devices;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private YlSignalServer(String... deviceIds) {
        super(new InetSocketAddress("127.0.0.1", 0));
        devices = new HashSet<>(Arrays.asList(deviceIds));
    }

    /** Starts the server on a free loopback port knowing these device ids and points the app at it. */
    public static YlSignalServer start(String... deviceIds) throws InterruptedException {
        YlSignalServer server = new YlSignalServer(deviceIds);
        server.start();
        if (!server.started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("YL signalling server did not start");
        }
        RcYlVideoController.YL_SIGNAL_URL = "ws://127.0.0.1:" + server.getPort() + "/wswebclient/";
        return server;
    }

    public Session session(String sessionId) {
        return sessions.get(sessionId);
    }

    /** The data of every message received with this event name, oldest first. */
    public synchronized List<JSONObject> received(String eventName) {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject envelope : received) {
            if (eventName.equals(envelope.optString("eventName"))) {
                data.add(envelope.optJSONObject("data"));
            }
        }
        return data;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/wswebclient/")) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        try {
            JSONObject envelope = new JSONObject(message);
            received.add(envelope);
            String event = envelope.getString("eventName");
            JSONObject data = envelope.getJSONObject("data");
            String sessionId = data.getString("sessionId");
            Session session = sessions.get(sessionId);
            System.out.println("YL signal <- " + event + " from " + data.optString("from") + " session " + sessionId);
            if ("__connectto".equals(event)) {
                String deviceId = data.getString("to");
                if (!devices.contains(deviceId)) {
                    System.out.println("YL signal: unknown device " + deviceId);
                    return;
                }
                session = new Session(data.getString("from"), deviceId);
                sessions.put(sessionId, session);
                // On loopback the host candidates meet directly: no STUN or TURN server is named.
                send(conn, "_create", reply(sessionId, session).put("iceServers", "{\"iceServers\":[]}"));
            } else if (session == null || session.ended) {
                System.out.println("YL signal: no open session for " + event);
            } else if ("__call".equals(event)) {
                session.offer = deviceOffer(data);
                send(conn, "_offer", reply(sessionId, session)
                        .put("type", "offer").put("sdp", session.offer));
                JSONObject candidate = new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host");
                send(conn, "_ice_candidate", reply(sessionId, session)
                        .put("candidate", candidate.toString()));
            } else if ("__answer".equals(event)) {
                session.answer = data.getString("sdp");
            } else if ("__disconnected".equals(event)) {
                session.ended = true;
            }
        } catch (JSONException e) {
            System.out.println("YL signal: bad message " + message);
        }
    }

    /** Every reply carries the client's id in "to" and its sessionId. */
    private static JSONObject reply(String sessionId, Session session) throws JSONException {
        return new JSONObject().put("to", session.clientId).put("from", session.deviceId)
                .put("sessionId", sessionId).put("messageId", UUID.randomUUID().toString());
    }

    private static void send(WebSocket conn, String event, JSONObject data) throws JSONException {
        conn.send(new JSONObject().put("eventName", event).put("data", data).toString());
    }

    /** The device's offer: audio and video as the client asked for them, seen from the device's side. */
    private static String deviceOffer(JSONObject call) {
        String id = UUID.randomUUID().toString().replace("-", "");
        boolean data = "true".equals(call.optString("datachannel"));
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(id.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE 0 1" + (data ? " 2" : "") + "\r\na=ice-ufrag:" + id.substring(0, 8)
                + "\r\na=ice-pwd:" + id.substring(8) + "\r\n");
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=")
                .append(flip(call.optString("audio", "sendrecv"))).append("\r\na=rtpmap:111 opus/48000/2\r\n");
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 102\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=")
                .append(flip(call.optString("video", "sendrecv"))).append("\r\na=rtpmap:102 H264/90000\r\n");
        if (data) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\na=sctp-port:5000\r\n");
        }
        return sdp.toString();
    }

    private static String flip(String direction) {
        return "recvonly".equals(direction) ? "sendonly" : "sendonly".equals(direction) ? "recvonly" : direction;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("YL signal error: " + ex);
    }
}
