/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

/** A microphone source; the stand-in records no sound. */
public class AudioSource {
    public void dispose() {
    }
}
