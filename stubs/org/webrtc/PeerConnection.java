/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A peer connection on loopback with no media: it writes its SDP from what it is given (an answer
 * follows the remote offer's media lines), hands the observer a host candidate on a loopback UDP
 * port, and reports the ICE connection connected once both descriptions and a remote candidate are set.
 */
public class PeerConnection {
    /**
     * The WebRTC library's enum also has CHECKING, COMPLETED and FAILED; this stub goes straight
     * from NEW to CONNECTED.
     */
    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onTrack(RtpTransceiver transceiver);
    }

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState state = IceConnectionState.NEW;
    private DatagramSocket socket;
    private Integer maxBitrateBps;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns nothing and ignores the stream ids, where the WebRTC library returns the new
     * RtpSender.
     */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
    }

    /**
     * Answers the observer synchronously, on the caller's thread and under this lock, where the
     * library answers later on its signaling thread.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (int mid = 0; mid < localTracks.size(); mid++) {
            boolean video = localTracks.get(mid) instanceof VideoTrack;
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 102\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            sdp.append("a=mid:").append(mid).append("\r\na=sendrecv\r\n");
            sdp.append(video ? "a=rtpmap:102 H264/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        StringBuilder sdp = header();
        for (String section : remoteDescription.description.split("\r?\n(?=m=)")) {
            if (!section.startsWith("m=")) {
                for (String line : section.split("\r?\n")) {
                    if (line.startsWith("a=group:")) {
                        sdp.append(line).append("\r\n");
                    }
                }
                continue;
            }
            String kind = section.substring(2, section.indexOf(' '));
            boolean local = hasLocal(kind);
            for (String line : section.split("\r?\n")) {
                if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=mid:")
                        || line.startsWith("a=rtpmap:") || line.startsWith("a=sctp-port:")) {
                    sdp.append(line).append("\r\n");
                }
            }
            switch (kind.equals("application") ? "" : direction(section)) {
                case "sendrecv": sdp.append(local ? "a=sendrecv\r\n" : "a=recvonly\r\n"); break;
                case "sendonly": sdp.append("a=recvonly\r\n"); break;
                case "recvonly": sdp.append(local ? "a=sendonly\r\n" : "a=inactive\r\n"); break;
                case "inactive": sdp.append("a=inactive\r\n"); break;
                default:
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    /**
     * Takes any description unparsed, so onSetFailure is never called, and offers one loopback
     * host candidate with index 0 for the first mid, where the library gathers candidates per
     * media section.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (socket == null) {
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (SocketException e) {
                return;
            }
            int at = sdp.description.indexOf("a=mid:");
            String mid = at < 0 ? "0" : sdp.description.substring(at + 6).split("\r?\n")[0];
            observer.onIceCandidate(new IceCandidate(mid, 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
        }
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        for (String section : sdp.description.split("\r?\n(?=m=)")) {
            String direction = direction(section);
            if ((section.startsWith("m=audio") || section.startsWith("m=video"))
                    && (direction.equals("sendrecv") || direction.equals("sendonly"))) {
                MediaStreamTrack track = section.startsWith("m=video") ? new VideoTrack() : new AudioTrack();
                observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
            }
        }
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    /**
     * Any candidate counts once a remote description is set, and CONNECTED follows without
     * connectivity checks.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    /**
     * Keeps only the maximum, where the library also applies the minimum and current values.
     */
    public synchronized boolean setBitrate(Integer min, Integer current, Integer max) {
        maxBitrateBps = max;
        return state != IceConnectionState.CLOSED;
    }

    /**
     * Ignores the track, reports one synthesised entry before returning and returns void, where
     * the library returns a boolean.
     */
    public synchronized void getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        statsObserver.onComplete(new StatsReport[] {new StatsReport("connection", "iceConnectionState",
                System.currentTimeMillis(), state + " maxBitrateBps=" + maxBitrateBps)});
    }

    public synchronized void dispose() {
        state = IceConnectionState.CLOSED;
        if (socket != null) {
            socket.close();
        }
    }

    private void checkConnected() {
        if (state == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    private boolean hasLocal(String kind) {
        for (MediaStreamTrack track : localTracks) {
            if (kind.equals(track instanceof VideoTrack ? "video" : "audio")) {
                return true;
            }
        }
        return false;
    }

    private static String direction(String section) {
        for (String direction : new String[] {"sendonly", "recvonly", "inactive"}) {
            if (section.contains("a=" + direction)) {
                return direction;
            }
        }
        return "sendrecv";
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + UUID.randomUUID().toString().replace("-", "") + "\r\n");
    }
}
