/*
 * Drives a one-way live video call over WebRTC, with JSON signalling carried on a WebSocket.
 * connect prepares the renderer, the peer connection client and audio routing on the main thread,
 * then opens the socket from a worker thread. When the socket opens, the controller sends
 * __connectto, and the server's _create reply supplies the ICE servers. handleCreate then builds
 * the peer connection and either offers, answers a stored offer or sends __call. Incoming _offer,
 * _answer and _ice_candidate messages are filtered by recipient and session and then applied on
 * the main thread, while local descriptions and candidates go back out through sendSignal. The
 * disposed flag, set by disconnect, makes later sends and most callbacks return early.
 */
package com.torridex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torridex.app.wsvideo.AppRTCAudioManager;
import com.torridex.app.wsvideo.JWebSocketClient;
import com.torridex.app.wsvideo.PeerConnectionClient;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RcYlVideoController implements PeerConnectionClient.PeerConnectionEvents {

    private static final String TAG = "RcYlVideoController";
    /**
     * Base signalling address; connectWebSocket appends ownId to it, so the socket path names this
     * client's random id.
     */
    public static String YL_SIGNAL_URL = "ws://signal.example/wswebclient/";
    /** The device account that the call signal carries. */
    public static String YL_USER = "admin";
    /**
     * Sent as pwd in the __call payload together with YL_USER.
     */
    public static String YL_PASSWORD = "YOUR_PASSWORD";
    /**
     * Stats interval in milliseconds, passed to enableStatsEvents once the call connects.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    private final Context context;
    private final SurfaceViewRenderer renderer;
    /**
     * Posts work to the main thread, where peer connection setup, remote descriptions, remote
     * candidates and teardown all run.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives remote frames from the peer connection and forwards them to the renderer until
     * disconnect detaches it.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Serialized signals queued while the socket is not yet open; flushPendingMessages sends them
     * in order once it opens.
     */
    private final List<String> pendingMessages = new ArrayList<>();

    private JWebSocketClient client;
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager;
    private EglBase eglBase;
    /**
     * ownId and sessionId are fresh UUIDs on each connect call; incoming messages must carry them
     * as to and sessionId, or they are ignored.
     */
    private String ownId;
    private String peerId;
    private String sessionId;
    /**
     * Raw JSON text of the chosen ICE server set, echoed back in the __call and __offer payloads.
     */
    private String iceServerConfig;
    /**
     * Set by disconnect and read by callbacks on several threads, hence volatile.
     */
    private volatile boolean disposed = false;
    // True only after the WebRTC peer connection reports a successful connection.
    private volatile boolean connected = false;
    /**
     * Set when __call is sent; onConnected logs the elapsed time against it.
     */
    private long callStartedTimeMs;

    public RcYlVideoController(Context context, SurfaceViewRenderer renderer) {
        // Only the application context is kept, so the controller does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.renderer = renderer;
    }

    /**
     * Records the peer and generates new ids at once, but creates the EGL context, the renderer
     * setup, the peer connection client and the socket in a main-thread task, which is skipped if
     * disconnect ran first.
     */
    public void connect(String peerId) {
        this.peerId = peerId;
        ownId = UUID.randomUUID().toString();
        sessionId = UUID.randomUUID().toString();

        uiHandler.post(() -> {
            if (disposed) {
                return;
            }
            eglBase = EglBase.create();
            renderer.init(eglBase.getEglBaseContext(), null);
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            renderer.setMirror(false);
            // The proxy is attached before the peer connection exists, so the first remote frames
            // already reach the renderer.
            remoteProxyRenderer.setTarget(renderer);
            createPeerConnection();
            connectWebSocket();
        });
    }

    /**
     * Tears the call down once and only on the main thread: a call from another thread is
     * reposted, and a second call returns because disposed is already set.
     */
    public void disconnect() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(this::disconnect);
            return;
        }
        if (disposed) {
            return;
        }
        Log.d(TAG, "disconnect");
        try {
            // The goodbye must be sent before disposed is set, because send drops every message
            // once disposed is true.
            sendDisconnect();
        } catch (Exception e) {
            Log.w(TAG, "send disconnect ignored", e);
        }
        disposed = true;
        connected = false;
        pendingMessages.clear();
        remoteProxyRenderer.setTarget(null);

        JWebSocketClient localClient = client;
        // The field is cleared before closing, so the connect thread and send no longer see this
        // client.
        client = null;
        if (localClient != null) {
            try {
                localClient.close();
            } catch (Exception e) {
                Log.w(TAG, "websocket close ignored", e);
            }
        }

        // Captured before the client is nulled. When a peer connection client existed, eglBase is
        // only dropped below and not released here; otherwise it is released directly.
        boolean releaseEglAfterClients = peerConnectionClient != null;
        if (peerConnectionClient != null) {
            try {
                peerConnectionClient.close();
            } catch (Exception e) {
                Log.w(TAG, "peer connection close ignored", e);
            }
            peerConnectionClient = null;
        }

        if (audioManager != null) {
            try {
                audioManager.stop();
            } catch (Exception e) {
                Log.w(TAG, "audio manager stop ignored", e);
            }
            audioManager = null;
        }

        try {
            renderer.release();
        } catch (Exception e) {
            Log.w(TAG, "renderer release ignored", e);
        }
        if (!releaseEglAfterClients && eglBase != null) {
            try {
                eglBase.release();
            } catch (Exception e) {
                Log.w(TAG, "egl release ignored", e);
            }
        }
        eglBase = null;
    }

    private void createPeerConnection() {
        if (disposed) {
            return;
        }
        PeerConnectionClient.DataChannelParameters dataChannelParameters =
            new PeerConnectionClient.DataChannelParameters(true, -1, 30, "", false, 0);
        // Video and audio settings for the call; the videoMaxBitrate from this set is reapplied in
        // onLocalDescription after each local description.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
            false,
            true,
            true,
            false,
            1024,
            768,
            30,
            1024 * 1024,
            "H264 High",
            true,
            false,
            0,
            "OPUS",
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            dataChannelParameters);

        peerConnectionClient = new PeerConnectionClient(context, eglBase, peerConnectionParameters, this);
        // The factory must exist before handleCreate calls createPeerConnection on this client.
        peerConnectionClient.createPeerConnectionFactory(new PeerConnectionFactory.Options());

        audioManager = AppRTCAudioManager.create(context);
        // Audio device changes are only logged.
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                AppRTCAudioManager.AudioDevice selectedAudioDevice,
                Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                Log.d(TAG, "audio device=" + selectedAudioDevice + " available=" + availableAudioDevices);
            }
        });

        // Signalling state that handleCreate and onLocalDescription consult; handleCreate
        // overwrites its ICE server list when _create arrives.
        signalingParameters = new PeerConnectionClient.SignalingParameters(
            new ArrayList<>(),
            false,
            peerId,
            null,
            new ArrayList<>());
    }

    private void connectWebSocket() {
        if (disposed) {
            return;
        }
        URI uri = URI.create(YL_SIGNAL_URL + ownId);
        client = new JWebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // Signals queued before the handshake go out first, ahead of the new __connectto.
                if (disposed) {
                    return;
                }
                Log.d(TAG, "websocket open");
                flushPendingMessages();
                sendConnectTo();
            }

            @Override
            public void onMessage(String message) {
                if (disposed) {
                    return;
                }
                handleWebSocketMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Closing is only logged; it neither disposes the controller nor reconnects.
                Log.d(TAG, "websocket close: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                if (disposed) {
                    return;
                }
                Log.e(TAG, "websocket error", ex);
            }
        };
        // connectBlocking waits for the handshake, so it runs on its own thread instead of the
        // main looper. The client is read again there and skipped if disconnect has already
        // cleared it.
        new Thread(() -> {
            try {
                JWebSocketClient localClient = client;
                if (localClient != null && !disposed) {
                    localClient.connectBlocking();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e(TAG, "websocket connect interrupted", e);
            }
        }, "rc-yl-ws").start();
    }

    /**
     * Runs on the socket thread. Each message is a JSON envelope with eventName and data; anything
     * not addressed to ownId within this sessionId, or with an unknown event, is dropped, and
     * parse failures are only logged.
     */
    private void handleWebSocketMessage(String message) {
        if (disposed) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject(message);
            JSONObject data = envelope.optJSONObject("data");
            if (data == null || !ownId.equals(data.optString("to")) || !sessionId.equals(data.optString("sessionId"))) {
                return;
            }

            String eventName = envelope.optString("eventName");
            if ("_create".equals(eventName)) {
                String defaultIceServers = data.optString("iceServers");
                String domainIceServers = data.optString("domainnameiceServers");
                // The two strings are read here on the socket thread, and the call is then built
                // on the main thread.
                uiHandler.post(() -> handleCreate(defaultIceServers, domainIceServers));
            } else if ("_offer".equals(eventName) || "_answer".equals(eventName)) {
                // The leading underscore is stripped, so _offer becomes offer and _answer becomes
                // answer, which are the canonical SDP type names.
                SessionDescription sessionDescription = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(eventName.substring(1)),
                    data.optString("sdp"));
                onRemoteDescription(sessionDescription);
            } else if ("_ice_candidate".equals(eventName)) {
                IceCandidate candidate = toIceCandidate(data.optString("candidate"));
                if (candidate != null) {
                    onRemoteIceCandidate(candidate);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "message parse failed", e);
        }
    }

    /**
     * Prefers the domainnameiceServers text when it is non-empty, else iceServers; for example, an
     * empty domain value with a default set present selects the default.
     */
    private void handleCreate(String defaultIceServers, String domainIceServers) {
        if (disposed || peerConnectionClient == null) {
            return;
        }
        iceServerConfig = domainIceServers != null && !domainIceServers.isEmpty() ? domainIceServers : defaultIceServers;
        signalingParameters.iceServers = iceServersFromConfig(iceServerConfig);

        // May be null when no camera yields a capturer; it is passed on unchanged.
        VideoCapturer videoCapturer = createVideoCapturer();
        peerConnectionClient.createPeerConnection(null, remoteProxyRenderer, videoCapturer, signalingParameters);

        // Three starting roles: an initiator creates an offer; with a stored remote offer, the
        // controller applies it and answers; otherwise it sends __call so the far side produces
        // the offer, which arrives later as _offer.
        if (signalingParameters.initiator) {
            peerConnectionClient.createOffer();
        } else if (signalingParameters.offerSdp != null) {
            peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);
            peerConnectionClient.createAnswer();
        } else {
            sendCall();
        }
    }

    private void onRemoteDescription(SessionDescription sessionDescription) {
        uiHandler.post(() -> {
            if (disposed || peerConnectionClient == null) {
                return;
            }
            peerConnectionClient.setRemoteDescription(sessionDescription);
            // A non-initiator answers every remote description it receives, while an initiator
            // only applies the answer.
            if (!signalingParameters.initiator) {
                peerConnectionClient.createAnswer();
            }
        });
    }

    private void onRemoteIceCandidate(IceCandidate candidate) {
        uiHandler.post(() -> {
            if (disposed || peerConnectionClient == null) {
                return;
            }
            peerConnectionClient.addRemoteIceCandidate(candidate);
        });
    }

    /**
     * Carries only the base fields, announcing this client to peerId.
     */
    private void sendConnectTo() {
        sendSignal("__connectto", data -> {
        });
    }

    private void sendCall() {
        callStartedTimeMs = System.currentTimeMillis();
        // Requests the main stream live, with audio in both directions, video received only, a
        // data channel and the account credentials.
        sendSignal("__call", data -> {
            data.put("mode", "live");
            data.put("source", "MainStream");
            data.put("iceservers", iceServerConfig);
            data.put("user", YL_USER);
            data.put("pwd", YL_PASSWORD);
            data.put("audio", "sendrecv");
            data.put("video", "recvonly");
            data.put("datachannel", "true");
        });
    }

    private void sendDisconnect() {
        sendSignal("__disconnected", data -> {
        });
    }

    /**
     * Builds an envelope of eventName and data, where data starts from baseSignalData and the
     * writer adds the event's own fields. __disconnected passes the disposed check here, though
     * send still drops it once disposed is set.
     */
    private void sendSignal(String eventName, JsonWriter writer) {
        if (disposed && !"__disconnected".equals(eventName)) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject();
            JSONObject data = baseSignalData();
            writer.write(data);
            envelope.put("eventName", eventName);
            envelope.put("data", data);
            send(envelope.toString());
        } catch (JSONException e) {
            Log.e(TAG, "send signal failed", e);
        }
    }

    private JSONObject baseSignalData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("sessionId", sessionId);
        data.put("sessionType", "app");
        // Each signal gets its own messageId, so two otherwise equal signals still differ.
        data.put("messageId", UUID.randomUUID().toString());
        data.put("from", ownId);
        data.put("to", peerId);
        return data;
    }

    /**
     * Sends at once when the socket is open and otherwise queues; nothing is queued after
     * disposal.
     */
    private void send(String message) {
        if (disposed) {
            return;
        }
        JWebSocketClient localClient = client;
        if (localClient != null && localClient.isOpen()) {
            localClient.send(message);
        } else {
            pendingMessages.add(message);
        }
    }

    private void flushPendingMessages() {
        if (disposed) {
            return;
        }
        JWebSocketClient localClient = client;
        if (localClient == null || !localClient.isOpen()) {
            return;
        }
        // Iterates over a copy and clears afterwards, so the queue empties only after every stored
        // message was handed to the socket.
        for (String message : new ArrayList<>(pendingMessages)) {
            localClient.send(message);
        }
        pendingMessages.clear();
    }

    /**
     * Front-facing cameras are tried first, then any other; the first capturer created is
     * returned, and null means no camera produced one. The true argument makes Camera1 capture to
     * a texture.
     */
    private VideoCapturer createVideoCapturer() {
        CameraEnumerator camera1Enumerator = new Camera1Enumerator(true);
        for (String deviceName : camera1Enumerator.getDeviceNames()) {
            if (camera1Enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer capturer = camera1Enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        for (String deviceName : camera1Enumerator.getDeviceNames()) {
            if (!camera1Enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer capturer = camera1Enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * Expects an object with an iceServers array. Each entry's urls may be an array or a single
     * value, and every URL becomes its own IceServer with that entry's username and credential;
     * for example, urls ["turn:a","turn:b"] yields two servers. Malformed JSON is logged and an
     * empty list is returned.
     */
    private List<PeerConnection.IceServer> iceServersFromConfig(String config) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (config == null || config.isEmpty()) {
            return iceServers;
        }
        try {
            JSONObject configObject = new JSONObject(config);
            JSONArray servers = configObject.optJSONArray("iceServers");
            if (servers == null) {
                return iceServers;
            }
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server == null) {
                    continue;
                }
                String username = server.optString("username");
                String password = server.optString("credential");
                Object urlsObject = server.opt("urls");
                if (urlsObject instanceof JSONArray) {
                    JSONArray urls = (JSONArray) urlsObject;
                    for (int j = 0; j < urls.length(); j++) {
                        addIceServer(iceServers, urls.optString(j), username, password);
                    }
                } else {
                    // A missing urls value becomes the text null through String.valueOf, and
                    // addIceServer skips it.
                    addIceServer(iceServers, String.valueOf(urlsObject), username, password);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "ice server parse failed", e);
        }
        return iceServers;
    }

    private void addIceServer(
        List<PeerConnection.IceServer> iceServers, String uri, String username, String password) {
        // Empty URLs and the literal text null are skipped rather than turned into servers.
        if (uri == null || uri.isEmpty() || "null".equals(uri)) {
            return;
        }
        iceServers.add(PeerConnection.IceServer.builder(uri)
            .setUsername(username)
            .setPassword(password)
            .createIceServer());
    }

    /**
     * Accepts either a JSON object with sdpMid, sdpMLineIndex and candidate, or a raw candidate
     * line. Missing fields default the mid to "0" and the index to 0, and a raw line gets those
     * same defaults. Empty input yields null, which the caller ignores.
     */
    private IceCandidate toIceCandidate(String sdp) {
        if (sdp == null || sdp.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(sdp);
            return new IceCandidate(
                object.optString("sdpMid", "0"),
                object.optInt("sdpMLineIndex", 0),
                object.optString("candidate"));
        } catch (JSONException e) {
            return new IceCandidate("0", 0, sdp);
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        if (disposed) {
            return;
        }
        // Offers also carry the ICE server text, while answers send only type and sdp.
        if (signalingParameters.initiator) {
            sendSignal("__offer", data -> {
                data.put("type", "offer");
                data.put("sdp", sdp.description);
                data.put("iceservers", iceServerConfig);
            });
        } else {
            sendSignal("__answer", data -> {
                data.put("type", "answer");
                data.put("sdp", sdp.description);
            });
        }
        // The bitrate cap is applied after each local description, and only when it is positive.
        if (peerConnectionParameters.videoMaxBitrate > 0 && peerConnectionClient != null) {
            peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (disposed) {
            return;
        }
        sendSignal("__ice_candidate", data -> {
            // Candidates go out as label, id and candidate, holding the m-line index, the mid and
            // the SDP line.
            data.put("label", candidate.sdpMLineIndex);
            data.put("id", candidate.sdpMid);
            data.put("candidate", candidate.sdp);
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onConnected() {
        // Once the connection is up, local audio and speak output start switched off, and stats
        // then arrive every STAT_CALLBACK_PERIOD ms. The elapsed time is logged even when
        // disposed.
        if (!disposed && peerConnectionClient != null) {
            connected = true;
            peerConnectionClient.setAudioEnabled(false);
            peerConnectionClient.setAudioSpeakEnabled(false);
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }
        Log.d(TAG, "connected in " + (System.currentTimeMillis() - callStartedTimeMs) + "ms");
    }

    @Override
    public void onDisconnected() {
        if (disposed) {
            return;
        }
        // Only tells the peer; the controller is not disposed, so its owner still has to call
        // disconnect.
        connected = false;
        sendDisconnect();
    }

    /**
     * Returns false when the call is not live; otherwise it returns the requested state, so true
     * means talk was switched on.
     */
    public boolean setTalkEnabled(boolean enabled) {
        if (disposed || !connected || peerConnectionClient == null) {
            return false;
        }
        peerConnectionClient.setAudioEnabled(enabled);
        return enabled;
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        if (disposed) {
            return;
        }
        Log.e(TAG, "peer connection error: " + description);
    }

    @Override
    public void onPeerConnectionCapture(ByteBuffer buffer, int length, int samplerate) {
    }

    @Override
    public void onDataChennelState(int id, String state) {
    }

    @Override
    public void onDataChennelRecvText(int id, String msg) {
    }

    @Override
    public void onDataChennelRecvRaw(int id, byte[] data) {
    }

    /**
     * Adds the event-specific fields to a signal's data object; a JSONException it throws is
     * logged by sendSignal.
     */
    private interface JsonWriter {
        void write(JSONObject data) throws JSONException;
    }

    /**
     * Both methods are synchronized, so detaching in disconnect cannot interleave with a frame
     * being forwarded from another thread; once the target is null, frames are dropped.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            if (target != null) {
                target.onFrame(frame);
            }
        }

        synchronized void setTarget(VideoSink target) {
            this.target = target;
        }
    }
}
