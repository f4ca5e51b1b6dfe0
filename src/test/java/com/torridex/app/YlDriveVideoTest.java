package com.torridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torridex.standin.yl.YlSignalServer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class YlDriveVideoTest {
    private YlSignalServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = YlSignalServer.start("YL-1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server after each test so the next test starts its own.
        server.stop(1000);
    }

    private PlatformView open(String serial) {
        // Every view here uses id 7 and image_device_type 2.
        return activity.createPlatformView("rc_drive_video_view", 7, Map.of("image_device_type", 2, "image_device_serial", serial));
    }

    private DartExecutor.Reply mic(boolean enabled) {
        return activity.getFlutterEngine().getDartExecutor()
                .invokeNative("rc_drive_microphone", "setMicrophoneEnabled", Map.of("enabled", enabled));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Sleeps before idling, so each round gives background threads time to post to the main
        // looper first; about five seconds in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<View> views(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> mLines(String sdp) {
        // SDP lines end in CRLF; only the media lines are kept so offer and answer can be compared
        // section by section.
        List<String> lines = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) lines.add(line);
        }
        return lines;
    }

    @Test
    public void callReachesConnectedWithMicThenDisposeHangsUp() throws Exception {
        PlatformView view = open("YL-1");
        // Right after opening the call is not up yet, so enabling the mic is refused.
        assertEquals("MIC_NOT_READY", mic(true).errorCode);
        // Polls until the mic can be enabled, which needs the call to be connected.
        await(() -> Boolean.TRUE.equals(mic(true).value));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With the mic on, audio is in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(Boolean.FALSE, mic(false).value);

        // The first __connectto the server received carries the session id used to look up the
        // offer and the answer.
        String sessionId = server.received("__connectto").get(0).getString("sessionId");
        YlSignalServer.Session session = server.session(sessionId);
        // Splitting on m= puts the first media section at index 1 and the second at index 2, so
        // the first must be sendrecv and the second recvonly.
        String[] answer = session.answer.split("m=");
        assertEquals(mLines(session.offer), mLines(session.answer));
        assertTrue(answer[1].contains("a=sendrecv") && answer[2].contains("a=recvonly"));
        await(() -> !server.received("__ice_candidate").isEmpty());
        // The first ICE candidate sent uses the loopback address.
        assertTrue(server.received("__ice_candidate").get(0).getString("candidate").contains(" 127.0.0.1 "));

        // The renderer is the root's first child and is set up while the call runs.
        SurfaceViewRenderer renderer = (SurfaceViewRenderer) ((ViewGroup) view.getView()).getChildAt(0);
        assertTrue(renderer.isInitialized());
        activity.disposePlatformView(7);
        // Disposal hangs up, and the test waits until the server marks the session ended.
        await(() -> session.ended);
        assertFalse(renderer.isInitialized());
        assertEquals(0, ((ViewGroup) view.getView()).getChildCount());
        // Audio mode is back to normal after disposal.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(mic(true).notImplemented);
    }

    @Test
    public void replyForAnotherClientOrSessionIsIgnored() throws Exception {
        // A serial other than YL-1 is used, and the test sends the _create replies itself.
        open("YL-unknown");
        await(() -> !server.received("__connectto").isEmpty());
        JSONObject request = server.received("__connectto").get(0);
        String client = request.getString("from");
        String session = request.getString("sessionId");
        // Three replies go out: wrong client, wrong session, then the matching pair; each
        // iceServers value embeds its to and sessionId, so the resulting __call shows which reply
        // was used.
        for (String[] to : new String[][] {{"other", session}, {client, "other"}, {client, session}}) {
            server.broadcast(new JSONObject().put("eventName", "_create").put("data", new JSONObject()
                    .put("to", to[0]).put("sessionId", to[1]).put("iceServers", "{\"n\":\"" + to[0] + to[1] + "\"}")).toString());
        }
        // Waits for a __call whose iceservers came from the matching reply, client followed by
        // session.
        await(() -> !server.received("__call").isEmpty()
                && server.received("__call").get(0).optString("iceservers").contains(client + session));
        // Exactly one __call means the two mismatched replies started nothing.
        assertEquals(1, server.received("__call").size());
    }

    @Test
    public void emptySerialShowsItsMessage() throws Exception {
        PlatformView view = open("");
        boolean shown = false;
        for (View v : views(view.getView(), new ArrayList<>())) {
            // contentEquals compares the CharSequence text without a toString call.
            shown |= v instanceof TextView && "YL设备序列号为空".contentEquals(((TextView) v).getText());
        }
        assertTrue(shown);
        assertEquals("UNSUPPORTED_MIC", mic(true).errorCode);
    }
}
