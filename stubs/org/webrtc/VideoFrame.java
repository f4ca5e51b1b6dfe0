/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
