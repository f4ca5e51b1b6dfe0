package com.torridex.app.chrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minirtc.sdk.standin.ChCloud;
import com.minirtc.sdk.standin.ChRelay;
import com.minirtc.sdk.standin.ChStandIns;
import com.torridex.app.MainActivity;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The CH back end as Dart reaches it: MainActivity's drive view of image_device_type 3. */
@RunWith(RobolectricTestRunner.class)
public class ChDriveViewTest {
    // 4x2 I420: Y row (white, black, red, red) twice; U, V for the two 2x2 blocks.
    private static final byte[] I420 = bytes(235, 16, 81, 81, 235, 16, 81, 81, 128, 90, 128, 240);
    /**
     * Expected converted frame: 24 bytes for the 4x2 pixels, three bytes per pixel.
     */
    private static final byte[] RGB = bytes(255, 255, 255, 0, 0, 0, 255, 0, 0, 255, 0, 0,
            255, 255, 255, 0, 0, 0, 255, 0, 0, 255, 0, 0);
    /**
     * The field initialiser runs for each test instance, so each test has a fresh resumed
     * MainActivity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // The cast keeps the low eight bits, so values above 127 are stored as negative bytes.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private ViewGroup open(int id, String serial) {
        // image_device_type 3 selects the CH back end; the view id is what disposePlatformView
        // takes later.
        return (ViewGroup) main.createPlatformView("rc_drive_video_view", id,
                Map.of("image_device_type", 3, "image_device_serial", serial)).getView();
    }

    @Test
    public void frameFromRelayReachesSurfaceAsRgbAndDisposeClosesStream() throws Exception {
        ChStandIns ch = ChStandIns.start(Map.of("CH1", new ChRelay.Video(4, 2, I420)));
        try {
            ViewGroup root = open(1, "CH1");
            VideoSurface surface = (VideoSurface) root.getChildAt(0);
            // Frames arrive from the relay in the background; frame is set once the first one has
            // been converted.
            await(() -> surface.frame != null);
            assertArrayEquals(RGB, surface.frame);
            assertEquals(4, surface.frameWidth);
            assertEquals(2, surface.frameHeight);
            // Robolectric's GL does nothing; the draw still builds the program and takes the frame.
            surface.onSurfaceCreated(null, null);
            surface.onDrawFrame(null);
            // A non-zero program shows the draw built it, and frameDirty being false shows the
            // draw took the frame.
            assertNotEquals(0, surface.program);
            assertFalse(surface.frameDirty);
            // Exactly one stream is open, for the one view.
            assertEquals(1, ch.relay.openStreams());
            main.disposePlatformView(1);
            // The relay sees the stream close asynchronously after disposal, so the test waits.
            await(() -> ch.relay.openStreams() == 0);
            assertEquals(0, root.getChildCount());
        } finally {
            ch.stop();
        }
    }

    @Test
    public void eachPostedFrameKeepsItsOwnPixels() throws Exception {
        // two 2x2 frames, red then blue, played in a loop
        ChStandIns ch = ChStandIns.start(Map.of("CH2", new ChRelay.Video(2, 2, bytes(81, 81, 81, 81, 90, 240, 41, 41, 41, 41, 240, 110))));
        try {
            VideoSurface surface = (VideoSurface) open(2, "CH2").getChildAt(0);
            await(() -> surface.frame != null);
            Thread.sleep(200); // later frames queue up on the main looper
            ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
            // Runs the queued frame posts one at a time.
            mainLooper.runOneTask();
            // The clone keeps the first frame's bytes even if the surface's array is later changed
            // in place.
            byte[] first = surface.frame.clone();
            mainLooper.runOneTask();
            // If the posts shared one buffer, both would show the same frame and the arrays would
            // be equal.
            assertFalse(Arrays.equals(first, surface.frame));
        } finally {
            ch.stop();
        }
    }

    @Test
    public void emptySerialShowsMessageAndEachFailureItsToast() throws Exception {
        // The message TextView sits inside a wrapper group that is the root's first child.
        View msg = ((ViewGroup) open(9, "").getChildAt(0)).getChildAt(0);
        assertEquals("CH设备序列号为空", ((TextView) msg).getText().toString());

        ChRelay relay = new ChRelay(Map.of());
        int closed;
        // Binding port 0 picks a free port; closing it at once leaves a port with nothing
        // listening, used below for a failed connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Entries map a serial to a host, optionally followed by | and a port: NOPORT has no port,
        // DOWN points at the closed port, and GHOST at a relay built with no videos.
        ChCloud cloud = new ChCloud(Map.of("NOPORT", "127.0.0.1", "DOWN", "127.0.0.1|" + closed,
                "GHOST", "127.0.0.1|" + relay.port()), null);
        // This cloud is built with a second argument of "other" and is expected to refuse the
        // device list.
        ChCloud locked = new ChCloud(Map.of(), "other");
        // Each row holds a device-list URL, a serial and the expected toast; CH1 is absent from
        // cloud's map, so it gives the not-found message.
        String[][] cases = {{locked.url(), "CH1", "CH设备列表获取失败"}, {cloud.url(), "CH1", "CH设备信息未找到"},
                {cloud.url(), "NOPORT", "CH转发服务器无效"}, {cloud.url(), "DOWN", "CH视频服务器连接失败"},
                {cloud.url(), "GHOST", "CH视频打开失败: -2"}};
        try {
            for (int i = 0; i < cases.length; i++) {
                String[] k = cases[i];
                RcChVideoController.DEVICE_LIST_URL = k[0];
                // Each case opens its own view id, so the views stay apart.
                open(i, k[1]);
                await(() -> k[2].equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            cloud.stop();
            locked.stop();
            relay.stop();
        }
    }
}
