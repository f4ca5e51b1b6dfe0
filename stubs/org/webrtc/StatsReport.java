/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    public final String value;

    public StatsReport(String id, String type, double timestamp, String value) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.value = value;
    }
}
