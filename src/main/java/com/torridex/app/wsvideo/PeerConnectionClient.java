/*
 * Callers create the factory first, then the connection from the signalling ICE servers, then
 * drive the offer or answer exchange; these calls do nothing while no connection exists. A local
 * SDP goes back through one observer that sets it as the local description and only then reports
 * it. Remote descriptions use a second observer that reports only failures. The audio switches are
 * remembered, so tracks made later start in the chosen state. A daemon timer can poll stats, and
 * close tears everything down in order.
 */
package com.torridex.app.wsvideo;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps one WebRTC peer connection for a call: local microphone audio is sent, the remote video goes
 * to the remote sink and the remote audio plays. Events reach the caller on the thread that caused them.
 * close() releases the connection, the factory and the EglBase it was given.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";

    private final EglBase eglBase;
    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    private final SdpObserver localSdpObserver = new ClientSdpObserver(true);
    private final SdpObserver remoteSdpObserver = new ClientSdpObserver(false);
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private VideoCapturer videoCapturer;
    private VideoSink remoteSink;
    private SessionDescription localSdp;
    private Timer statsTimer;
    private boolean audioEnabled = true;
    private boolean audioSpeakEnabled = true;

    public PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionParameters parameters, PeerConnectionEvents events) {
        this.eglBase = eglBase;
        this.parameters = parameters;
        this.events = events;
    }

    /**
     * Must run before createPeerConnection, which uses the factory without a null check.
     */
    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
    }

    /** The local video sink is unused: the app receives video only (localVideoEnabled is false). */
    public void createPeerConnection(VideoSink localSink, VideoSink remoteSink, VideoCapturer videoCapturer,
            SignalingParameters signalingParameters) {
        this.remoteSink = remoteSink;
        this.videoCapturer = videoCapturer;
        // Only the ICE servers from the signalling parameters shape the configuration.
        peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(signalingParameters.iceServers), new PeerConnection.Observer() {
                    @Override
                    public void onIceCandidate(IceCandidate candidate) {
                        events.onIceCandidate(candidate);
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                        Log.d(TAG, "ice connection " + newState);
                        // CONNECTED fires both onIceConnected and onConnected, and DISCONNECTED
                        // fires both disconnect events; any other state, such as FAILED or CLOSED,
                        // is only logged.
                        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                            events.onIceConnected();
                            events.onConnected();
                        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                            events.onIceDisconnected();
                            events.onDisconnected();
                        }
                    }

                    @Override
                    public void onTrack(RtpTransceiver transceiver) {
                        MediaStreamTrack track = transceiver.getReceiver().track();
                        // When videoCallEnabled is false, a remote video track gets no sink and is
                        // not shown.
                        if (track instanceof VideoTrack && parameters.videoCallEnabled) {
                            ((VideoTrack) track).addSink(PeerConnectionClient.this.remoteSink);
                        } else if (track instanceof AudioTrack) {
                            remoteAudioTrack = (AudioTrack) track;
                            // Applies the current speaker flag, so a setAudioSpeakEnabled call
                            // made before the track arrived still takes effect.
                            remoteAudioTrack.setEnabled(audioSpeakEnabled);
                        }
                    }
                });
        // With audio off no local track is added, and setAudioEnabled then only stores the flag.
        if (parameters.audioCallEnabled) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            // Likewise applies a microphone flag that was set before the connection existed.
            localAudioTrack.setEnabled(audioEnabled);
            peerConnection.addTrack(localAudioTrack, Collections.singletonList("ARDAMS"));
        }
    }

    /**
     * The result arrives in localSdpObserver.onCreateSuccess, which sets it as the local
     * description and then reports it.
     */
    public void createOffer() {
        if (peerConnection != null) {
            peerConnection.createOffer(localSdpObserver, new MediaConstraints());
        }
    }

    public void createAnswer() {
        if (peerConnection != null) {
            peerConnection.createAnswer(localSdpObserver, new MediaConstraints());
        }
    }

    /**
     * Uses the remote observer, whose success is silent and whose failure goes to
     * onPeerConnectionError.
     */
    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(remoteSdpObserver, sdp);
        }
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        // A rejected candidate is only logged and raises no event.
        if (peerConnection != null && !peerConnection.addIceCandidate(candidate)) {
            Log.w(TAG, "remote candidate rejected: " + candidate.sdp);
        }
    }

    public void setVideoMaxBitrate(int maxBitrateBps) {
        if (peerConnection != null) {
            // Only the maximum is set; passing null leaves the minimum and start bitrates to the
            // library.
            peerConnection.setBitrate(null, null, maxBitrateBps);
        }
    }

    /** Turns the microphone (the local audio track) on or off. */
    public void setAudioEnabled(boolean enable) {
        audioEnabled = enable;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    /** Turns the playback of the remote audio on or off. */
    public void setAudioSpeakEnabled(boolean enable) {
        audioSpeakEnabled = enable;
        if (remoteAudioTrack != null) {
            remoteAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Any earlier timer is cancelled first, so repeated calls never leave two running. Enabling
     * with a periodMs of 0 or less makes Timer.schedule throw IllegalArgumentException.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            // A daemon thread keeps the timer from holding the JVM open; the first poll runs at
            // once, then one every periodMs.
            statsTimer = new Timer("rc-yl-stats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The field is read once, because close may clear it on another thread between
                    // the check and the call.
                    PeerConnection connection = peerConnection;
                    if (connection != null) {
                        connection.getStats(events::onPeerConnectionStatsReady, null);
                    }
                }
            }, 0, periodMs);
        }
    }

    public void close() {
        // Stats stop first, so no poll can reach a disposed connection. The connection and the
        // audio source are disposed before the factory that made them, and the EglBase is released
        // last.
        enableStatsEvents(false, 0);
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (eglBase != null) {
            eglBase.release();
        }
        // Reported even when no connection was ever opened.
        events.onPeerConnectionClosed();
    }

    /**
     * localSdpObserver handles both the create and the set that follows it; local being true is
     * what makes onSetSuccess report.
     */
    private class ClientSdpObserver implements SdpObserver {
        private final boolean local;

        ClientSdpObserver(boolean local) {
            this.local = local;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Kept in a field because onSetSuccess has no arguments and needs it for the report.
            localSdp = sdp;
            if (peerConnection != null) {
                peerConnection.setLocalDescription(this, sdp);
            }
        }

        @Override
        public void onSetSuccess() {
            // The remote observer's success is not reported.
            if (local) {
                events.onLocalDescription(localSdp);
            }
        }

        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }

    /**
     * Keeps the two call switches that this class reads, plus videoMaxBitrate.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean audioCallEnabled;
        public final int videoMaxBitrate;

        public PeerConnectionParameters(boolean localVideoEnabled, boolean videoCallEnabled, boolean audioCallEnabled,
                boolean loopback, int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES,
                boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.audioCallEnabled = audioCallEnabled;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    public static class DataChannelParameters {
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                boolean negotiated, int id) {
        }
    }

    /**
     * iceServers is the one field that is not final, so it can be replaced after construction.
     */
    public static class SignalingParameters {
        public List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId,
                SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Of these callbacks, this class raises onLocalDescription, onIceCandidate, the connect and
     * disconnect pairs, onPeerConnectionClosed, onPeerConnectionStatsReady and
     * onPeerConnectionError.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        void onPeerConnectionCapture(ByteBuffer buffer, int length, int samplerate);

        void onDataChennelState(int id, String state);

        void onDataChennelRecvText(int id, String msg);

        void onDataChennelRecvRaw(int id, byte[] data);
    }
}
