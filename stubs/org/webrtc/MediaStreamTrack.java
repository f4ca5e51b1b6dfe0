/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

public class MediaStreamTrack {
    volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
