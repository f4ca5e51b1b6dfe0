/*
 * Robolectric tests of the shadow-config manager singleton. Each test registers a recording
 * listener, calls the manager, idles the main looper, and then compares the recorded callbacks in
 * order. In the expected lists every result callback is followed by an onFunSDKResult with a
 * message code, and the lists fix those codes. tearDown releases the singleton, and the last test
 * shows that getInstance then hands out a working manager again.
 */
package com.manager.device.config.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.lib.MsgContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevShadowManagerTest {
    /**
     * Each callback is recorded as one string of its arguments, so a whole call sequence can be
     * checked with a single assertEquals.
     */
    static class Rec implements OnDevShadowManagerListener {
        final List<String> calls = new ArrayList<>();
        public void onDevShadowConfigResult(String devId, String result, int errorId) { calls.add("cfg " + devId + " " + result + " " + errorId); }
        public void onSetDevShadowConfigResult(String devId, boolean ok, int errorId) { calls.add("set " + devId + " " + ok + " " + errorId); }
        public void onLinkShadow(String devId, int result) { calls.add("link " + devId + " " + result); }
        public void onUnLinkShadow(String devId, int result) { calls.add("unlink " + devId + " " + result); }
        public void onLinkShadowDisconnect() { calls.add("disconnect"); }
        public void onFunSDKResult(Message msg, MsgContent content) { calls.add("sdk " + msg.what); }
    }

    private final Rec rec = new Rec();
    private DevShadowManager manager;

    @Before
    public void setUp() {
        manager = DevShadowManager.getInstance();
        manager.addDevShadowListener(rec);
    }

    @After
    public void tearDown() {
        DevShadowManager.getInstance().release();
    }

    private static HashMap<String, Object> cfg(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void setThenGetReturnsStoredValuesAndUnknownDeviceFails() {
        HashMap<String, Object> cfg = cfg("sleep", 1);
        cfg.put("name", "cam");
        assertTrue(manager.setDevOffLineCfgsToShadowService("dev1", cfg));
        // The call returns true at once, and the result arrives only after the looper idles. The
        // requested key "absent" is simply left out of the result JSON.
        assertTrue(manager.getDevCfgsFromShadowService("dev1", "sleep", "name", "absent"));
        // An unknown device gets a null result with error -2.
        manager.getDevCfgsFromShadowService("nodev", "sleep");
        // No callbacks are recorded until this idle, so every result is delivered through the main
        // looper.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("set dev1 true 0", "sdk 8801", "cfg dev1 {\"sleep\":1,\"name\":\"cam\"} 0", "sdk 8800",
                "cfg nodev null -2", "sdk 8800"), rec.calls);
    }

    @Test
    public void realTimeListenerGetsLaterSetsUntilRemoved() {
        // A null key array is refused with false, and idling afterwards produces no callback at
        // all.
        assertFalse(manager.startRealTimeDataCallback((String[]) null));
        ShadowLooper.idleMainLooper();
        assertTrue(rec.calls.isEmpty());
        assertTrue(manager.startRealTimeDataCallback("light"));
        HashMap<String, Object> cfg = cfg("light", 1);
        cfg.put("other", 2);
        // Only the subscribed key "light" reaches the real-time callback; "other" is dropped from
        // it.
        manager.setDevOffLineCfgsToShadowService("dev2", cfg);
        manager.stopRealTimeDataCallback("light");
        // After stopRealTimeDataCallback, a set produces only its own set result and no real-time
        // callback.
        manager.setDevOffLineCfgsToShadowService("dev2", cfg("light", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("link light; 0", "sdk 8803", "set dev2 true 0", "sdk 8801", "cfg dev2 {\"light\":1} 0", "sdk 8802",
                "unlink light; 0", "sdk 8804", "set dev2 true 0", "sdk 8801"), rec.calls);
    }

    @Test
    public void removedListenerAndReleaseStopCalls() {
        // This listener removes itself from inside its own callback. The test checks that removing
        // during dispatch still lets the other listener get its calls.
        Rec quitter = new Rec() {
            @Override
            public void onDevShadowConfigResult(String devId, String result, int errorId) {
                manager.removeDevShadowListener(this);
            }

            @Override
            public int hashCode() {
                return 0; // its key comes first in the listener map
            }
        };
        manager.addDevShadowListener(quitter);
        Rec other = new Rec();
        manager.addDevShadowListener(other);
        // rec is removed before the request, so it must record nothing.
        manager.removeDevShadowListener(rec);
        manager.getDevCfgsFromShadowService("nodev", "a");
        ShadowLooper.idleMainLooper();
        assertTrue(rec.calls.isEmpty());
        // The two entries are the cfg result and its sdk message.
        assertEquals(2, other.calls.size());
        manager.getDevCfgsFromShadowService("nodev", "a");
        // release comes before idling, so the callbacks already queued for the second request
        // never reach other.
        manager.release();
        ShadowLooper.idleMainLooper();
        assertEquals(2, other.calls.size());
        // the next getInstance() gives a working manager again
        DevShadowManager.getInstance().addDevShadowListener(rec);
        DevShadowManager.getInstance().getDevCfgsFromShadowService("nodev", "a");
        ShadowLooper.idleMainLooper();
        // Only rec is registered on the new instance, and it gets the usual unknown-device pair.
        assertEquals(Arrays.asList("cfg nodev null -2", "sdk 8800"), rec.calls);
    }
}
