/*
 * Starts the CH stand-ins together on loopback (ChRelay with the given devices, ChCloud listing
 * them at "127.0.0.1|<relay port>") and points RcChVideoController.DEVICE_LIST_URL at the cloud:
 * the start call for a run of the CH back end (drive view type 3).
 */
package com.minirtc.sdk.standin;

import com.torridex.app.chrtc.RcChVideoController;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChStandIns {
    public final ChRelay relay;
    public final ChCloud cloud;

    private ChStandIns(Map<String, ChRelay.Video> devices) throws IOException {
        relay = new ChRelay(devices);
        Map<String, String> ctl = new LinkedHashMap<>();
        devices.keySet().forEach(id -> ctl.put(id, "127.0.0.1|" + relay.port()));
        cloud = new ChCloud(ctl, null);
        RcChVideoController.DEVICE_LIST_URL = cloud.url();
    }

    /** devices: serial -> video. */
    public static ChStandIns start(Map<String, ChRelay.Video> devices) throws IOException {
        return new ChStandIns(devices);
    }

    public void stop() throws IOException {
        cloud.stop();
        relay.stop();
    }
}
