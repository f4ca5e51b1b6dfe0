/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
