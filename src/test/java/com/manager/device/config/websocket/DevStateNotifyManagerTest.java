/*
 * Robolectric tests that run the websocket state-notify manager against a local DevStateServer
 * started for each test. setUp points the manager's static URL at that server and sets the app key
 * and access token. It then connects and waits until onConnected is recorded. The socket works
 * apart from the test thread while the tests idle the main looper, so waitFor alternates idling
 * with short sleeps. The tests cover the connect headers, the subscribe messages, how pushed props
 * map to callbacks, reconnect timing after a server close, and that release stops all callbacks.
 */
package com.manager.device.config.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.manager.XMFunSDKManager;
import com.manager.db.DevDataCenter;
import com.manager.websocket.DevStateServer;
import com.utils.XUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DevStateNotifyManagerTest {
    /**
     * The list may be written by callbacks and read by the test on different threads, so it is a
     * CopyOnWriteArrayList.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final DevStateNotifyManager.OnDevStateNotifyListener listener = new DevStateNotifyManager.OnDevStateNotifyListener() {
        public void onDevErrorState(String sn, String code, Object state, JSONObject data) { calls.add("error " + sn + " " + code + " " + state); }
        public void onDevSleepState(String sn, Object state, JSONObject data) { calls.add("sleep " + sn + " " + state); }
        public void onDevFunState(String sn, String code, Object state, JSONObject data) { calls.add("fun " + sn + " " + code + " " + state); }
        public void onConnected() { calls.add("connected"); }
        public void onDisconnected() { calls.add("disconnected"); }
    };
    private DevStateServer server;
    private DevStateNotifyManager manager;

    @Before
    public void setUp() throws Exception {
        server = DevStateServer.launch();
        // The URL is set before getInstance and connectWebSocket, so the manager dials the local
        // server.
        DevStateNotifyManager.DEV_STATE_NOTIFY_URL = server.url();
        XMFunSDKManager.getInstance().setAppKey("key1");
        DevDataCenter.getInstance().setAccessToken("token1");
        manager = DevStateNotifyManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addNotifyListener(listener);
        manager.connectWebSocket();
        waitFor(() -> calls.contains("connected"));
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        server.stop(1000);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round. The
     * final assert turns a timeout into a test failure instead of a hang.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits until the server has received one more message than it had before the call.
     */
    private void subscribe(String... sns) throws InterruptedException {
        int n = server.received.size();
        manager.subscribeByGroup(Arrays.asList(sns), null, null);
        waitFor(() -> server.received.size() > n);
    }

    @Test
    public void connectSendsHeadersAndSubscribeSendsTopicsInOrder() throws Exception {
        // These are the headers of the first connection. appId is the push token, and
        // Authorization is the raw access token set in setUp.
        Map<String, String> headers = server.headers.get(0);
        assertEquals(XUtils.getPushToken(RuntimeEnvironment.getApplication()), headers.get("appId"));
        assertEquals("key1", headers.get("appKey"));
        assertEquals("token1", headers.get("Authorization"));
        assertEquals(XUtils.getIoTLanguage(), headers.get("Accept-Language"));
        // Three calls send only two messages, because an empty serial list sends nothing. Empty
        // group or extra strings are left out of the topic, after the serial numbers: "ex" follows
        // sn1, sn2, and "g1" follows sn3.
        manager.subscribeByGroup(Collections.emptyList(), "", null);
        manager.subscribeByGroup(Arrays.asList("sn1", "sn2"), "", "ex");
        manager.subscribeByGroup(Collections.singletonList("sn3"), "g1", "");
        waitFor(() -> server.received.size() == 2);
        String[] sent = new String[2];
        for (int i = 0; i < 2; i++) {
            JsonObject json = JsonParser.parseString(server.received.get(i)).getAsJsonObject();
            sent[i] = json.get("command").getAsString() + " " + json.get("data");
        }
        assertEquals(Arrays.asList("subscribe {\"topic\":[\"sn1\",\"sn2\",\"ex\"]}", "subscribe {\"topic\":[\"sn3\",\"g1\"]}"), Arrays.asList(sent));
    }

    @Test
    public void pushedPropsReachStateCallbacks() throws Exception {
        subscribe("sn1");
        // texts that are not a JSON object carry no states
        server.broadcast("pong");
        server.broadcast("[1]");
        // The test expects push to report 1. DevSleepState gives a sleep callback. LightState with
        // events gives an error callback carrying the events array, then a fun callback with its
        // value. AlarmState with no value and Unknown give nothing.
        assertEquals(1, server.push("sn1", "[{\"propCode\":\"DevSleepState\",\"propValue\":1},"
                + "{\"propCode\":\"LightState\",\"propValue\":\"on\",\"events\":[{\"code\":7}]},"
                + "{\"propCode\":\"AlarmState\"},{\"propCode\":\"Unknown\",\"propValue\":2}]"));
        waitFor(() -> calls.size() > 1);
        assertEquals(Arrays.asList("connected", "sleep sn1 1", "error sn1 LightState [{\"code\":7}]", "fun sn1 LightState on"), calls);
    }

    @Test
    public void serverCloseGivesDisconnectedThenReconnectAfterPeriod() throws Exception {
        // With a 5 s period, 4 s of looper time makes no new connection, since the headers count
        // stays 1. The fifth second makes the second connection. Each sleep gives the socket
        // thread time to connect if it were going to.
        manager.setReConnectPeriod(5);
        server.dropClients();
        waitFor(() -> calls.contains("disconnected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(200);
        assertEquals(1, server.headers.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> calls.size() == 3);
        assertEquals(Arrays.asList("connected", "disconnected", "connected"), calls);
        assertEquals(2, server.headers.size());
    }

    @Test
    public void releaseStopsCallbacks() throws Exception {
        subscribe("sn1");
        // release comes before the push. The 30 s idle covers any reconnect period, yet no
        // callback and no new connection follow.
        manager.release();
        server.push("sn1", "[{\"propCode\":\"DevSleepState\",\"propValue\":1}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("connected"), calls);
        assertEquals(1, server.headers.size());
    }
}
