package com.xm;

import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.lib.MsgContent;
import com.manager.XMFunSDKManager;
import com.manager.db.DevDataCenter;
import com.manager.device.config.shadow.DevShadowManager;
import com.manager.device.config.shadow.OnDevShadowManagerListener;
import com.manager.device.config.websocket.DevStateNotifyManager;
import com.manager.websocket.DevStateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The library classes at work, run by name: mvn -B -ntp test -Dtest=LibraryExample */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void managers() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        Consumer<String> print = line -> { seen.add(line); System.out.println("[managers] " + line); };
        Consumer<BooleanSupplier> await = done -> {
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                ShadowLooper.idleMainLooper();
                LockSupport.parkNanos(10_000_000L);
            }
        };

        // DevShadowManager: set a device's offline configs on the shadow service, then get them back
        DevShadowManager shadow = DevShadowManager.getInstance();
        shadow.addDevShadowListener(new OnDevShadowManagerListener() {
            public void onDevShadowConfigResult(String devId, String result, int errorId) { print.accept("shadow get " + devId + ": " + result + " (result " + errorId + ")"); }
            public void onSetDevShadowConfigResult(String devId, boolean isSuccess, int errorId) { print.accept("shadow set " + devId + ": " + (isSuccess ? "ok" : "failed " + errorId)); }
            public void onLinkShadow(String devId, int result) {}
            public void onUnLinkShadow(String devId, int result) {}
            public void onLinkShadowDisconnect() {}
            public void onFunSDKResult(Message msg, MsgContent msgContent) {}
        });
        HashMap<String, Object> cfg = new HashMap<>();
        cfg.put("SleepMode", 1);
        cfg.put("Volume", 60);
        shadow.setDevOffLineCfgsToShadowService("demo-sn", cfg);
        shadow.getDevCfgsFromShadowService("demo-sn", "SleepMode", "Volume");
        await.accept(() -> seen.size() >= 2);
        shadow.release();

        // DevStateNotifyManager: connect to the state server stand-in, subscribe, get a pushed state
        DevStateServer server = DevStateServer.launch();
        print.accept("state server stand-in at " + server.url());
        DevStateNotifyManager.DEV_STATE_NOTIFY_URL = server.url();
        XMFunSDKManager.getInstance().setAppKey("demo-app-key");
        DevDataCenter.getInstance().setAccessToken("demo-token");
        DevStateNotifyManager states = DevStateNotifyManager.getInstance(RuntimeEnvironment.getApplication());
        states.addNotifyListener(new DevStateNotifyManager.OnDevStateNotifyListener() {
            public void onConnected() { print.accept("state socket connected"); }
            public void onDisconnected() { print.accept("state socket disconnected"); }
            public void onDevSleepState(String sn, Object state, JSONObject data) { print.accept("pushed sleep state of " + sn + ": " + state); }
            public void onDevFunState(String sn, String propCode, Object state, JSONObject data) { print.accept("pushed " + propCode + " of " + sn + ": " + state); }
            public void onDevErrorState(String sn, String propCode, Object state, JSONObject data) { print.accept("pushed events of " + sn + " " + propCode + ": " + state); }
        });
        states.connectWebSocket();
        await.accept(() -> seen.contains("state socket connected"));
        for (String h : new String[]{"appId", "appKey", "Authorization", "Accept-Language"}) {
            print.accept("server saw header " + h + ": " + server.headers.get(0).get(h));
        }
        states.subscribeByGroup(Arrays.asList("demo-sn"), "demo-group", null);
        await.accept(() -> !server.received.isEmpty());
        print.accept("server got " + server.received);
        server.push("demo-sn", "[{\"propCode\":\"DevSleepState\",\"propValue\":1},{\"propCode\":\"LightState\",\"propValue\":\"on\",\"events\":[{\"code\":7}]}]");
        await.accept(() -> seen.stream().anyMatch(s -> s.startsWith("pushed LightState")));
        states.release();
        server.stop(1000);

        assertTrue(seen.contains("shadow get demo-sn: {\"SleepMode\":1,\"Volume\":60} (result 0)"));
        assertTrue(seen.contains("pushed sleep state of demo-sn: 1"));
    }
}
