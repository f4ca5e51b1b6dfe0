/*
 * Robolectric tests drive the FunSDK branch of the drive video view from the Dart side. Frames
 * come from DeviceManager devices that addDevice seeds, and the SDK thread and the main looper are
 * pumped by answerLoginsAfter and waitFor. They check what is drawn, which actions go out on the
 * actions channel, how talk is switched on the microphone channel, and that disposal stops
 * playback and talk. The helpers find views by class name or text, read three pixels from the YUV
 * view, and turn recorded calls into one string that can be compared.
 */
package com.torridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.manager.device.DeviceManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunSdkDriveViewTest {
    static final String ACTIONS = "rc_drive_video_view/actions";
    static final String MIC = "rc_drive_microphone";
    static final int RED = 0xFFFE0000;

    /** 8x4 I420: Y 81 (with U 90, V 240: ARGB FE0000) in columns 2..5, Y 235 (pink) in the outer two columns each side. */
    static void addDevice(String serial) {
        // 48 bytes: 32 luma bytes for the 8x4 pixels, then 8 U and 8 V for the 4x2 chroma grid;
        // DeviceManager is given the same width and height.
        byte[] f = new byte[48];
        for (int i = 0; i < 32; i++) {
            // i % 8 is the column, so all four rows get the same pattern; the cast to byte keeps
            // the low eight bits.
            f[i] = (byte) (i % 8 < 2 || i % 8 > 5 ? 235 : 81);
        }
        Arrays.fill(f, 32, 40, (byte) 90);
        Arrays.fill(f, 40, 48, (byte) 240);
        DeviceManager.addDevice(serial, 8, 4, f);
    }

    /** Holds the SDK thread while leave runs, then lets the pending login answer and the main looper run. */
    static void answerLoginsAfter(Runnable leave) throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The blocking task is queued first, so anything leave puts on SDK_THREAD, such as a
        // login, cannot run until leave has returned.
        DeviceManager.SDK_THREAD.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        leave.run();
        hold.countDown();
        // Blocks until a no-op submitted after that work has run, then idles the main looper so
        // answers posted there are handled before the caller checks.
        DeviceManager.SDK_THREAD.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of looper idling and 10 ms sleeps, about five seconds; the final assert
        // fails the test if done never becomes true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<View> views(View v, String classOrText) {
        List<View> found = new ArrayList<>();
        // A view matches by simple class name, or as a TextView whose text equals the string; the
        // search goes depth first through every ViewGroup child, so results come in tree order.
        if (v.getClass().getSimpleName().equals(classOrText)
                || v instanceof TextView && classOrText.equals(((TextView) v).getText().toString())) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) v).getChildAt(i), classOrText));
        }
        return found;
    }

    /** The video view's picture at its left edge, centre and top edge (all in the cropped middle). */
    static List<Integer> pixels(View root) {
        List<View> yuv = views(root, "FunSdkYuvView");
        // Before layout the view has zero width, and an empty list never equals three expected
        // pixels, so waitFor keeps polling.
        if (yuv.isEmpty() || yuv.get(0).getWidth() == 0) {
            return List.of();
        }
        View v = yuv.get(0);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into an offscreen ARGB bitmap so the test reads what it would render.
        v.draw(new Canvas(b));
        int w = b.getWidth(), h = b.getHeight();
        return List.of(b.getPixel(0, h / 2), b.getPixel(w / 2, h / 2), b.getPixel(w / 2, 0));
    }

    /** Clicks back, sound and the four commands, then pushes each joystick far up-right and lets go. */
    static void useControls(View root) {
        // The click order fixes the order of the first six entries in CONTROL_ACTIONS.
        for (String text : new String[]{"返回", "音频", "刹车", "鸣笛", "左校正", "右校正"}) {
            views(root, text).get(0).performClick();
        }
        for (View stick : views(root, "NativeJoystickView")) {
            long t = SystemClock.uptimeMillis();
            float cx = stick.getWidth() / 2f;
            // The down point is 30000 right and 40000 up from the top centre, so far out that the
            // view size hardly matters; the expected x=0.60, y=-0.80 is that 3:4:5 direction
            // scaled to length one.
            stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 30000, -40000, 0));
            // Releasing at the centre is expected to send joystickEnd with zero x and y.
            stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, 0, 0));
        }
    }

    /**
     * Each %1$s adds the viewId entry; it comes after action, command or side because actions()
     * sorts the keys with a TreeMap.
     */
    static final String CONTROL_ACTIONS = "[{action=back%1$s}, {action=sound%1$s}, {action=command, command=sp%1$s},"
            + " {action=command, command=md%1$s}, {action=command, command=ol%1$s}, {action=command, command=or%1$s},"
            + " {action=joystickChanged, side=left%1$s, x=0.60, y=-0.80}, {action=joystickEnd, side=left%1$s, x=0.00, y=0.00},"
            + " {action=joystickChanged, side=right%1$s, x=0.60, y=-0.80}, {action=joystickEnd, side=right%1$s, x=0.00, y=0.00}]";

    @SuppressWarnings("unchecked")
    static String actions(DartExecutor dart) {
        List<Map<String, Object>> sent = new ArrayList<>();
        for (MethodCall call : dart.receivedCalls(ACTIONS)) {
            assertEquals("nativeAction", call.method);
            // A TreeMap gives alphabetical key order, so toString is stable whatever map type the
            // view sent.
            Map<String, Object> args = new TreeMap<>((Map<String, Object>) call.arguments);
            // Floats become two-decimal strings, so 0.6f prints as 0.60 and small float error does
            // not change the text.
            args.replaceAll((k, v) -> v instanceof Float ? String.format("%.2f", v) : v);
            sent.add(args);
        }
        return sent.toString();
    }

    static MainActivity main() {
        // setup() runs create, start and resume, so the activity is resumed before any platform
        // view is created.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void knownSerialShowsCroppedFramesAndControlsAndTalkAndDispose() throws Exception {
        addDevice("FS-VIEW");
        MainActivity activity = main();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // View id 7 is what every expected action carries as viewId.
        View root = activity.createPlatformView("rc_drive_video_view", 7,
                Map.of("image_device_type", 4, "image_device_serial", "FS-VIEW")).getView();
        // All three sample points being red means the pink outer columns are not drawn at the
        // view's edges.
        waitFor(() -> pixels(root).equals(List.of(RED, RED, RED)));
        assertEquals("视频加载成功", ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceManager.isPlaying("FS-VIEW"));

        useControls(root);
        assertEquals(String.format(CONTROL_ACTIONS, ", viewId=7"), actions(dart));

        // The reply value echoes the requested state once talk has started or stopped on the
        // device.
        assertEquals(true, dart.invokeNative(MIC, "setMicrophoneEnabled", Map.of("enabled", true)).value);
        assertTrue(DeviceManager.isTalking("FS-VIEW"));
        assertEquals(false, dart.invokeNative(MIC, "setMicrophoneEnabled", Map.of("enabled", false)).value);
        assertFalse(DeviceManager.isTalking("FS-VIEW"));
        // Only setMicrophoneEnabled is handled on the microphone channel.
        assertTrue(dart.invokeNative(MIC, "mute", null).notImplemented);

        // Talk is switched on again so that disposal is seen to stop it along with playback.
        dart.invokeNative(MIC, "setMicrophoneEnabled", Map.of("enabled", true));
        activity.disposePlatformView(7);
        assertFalse(DeviceManager.isTalking("FS-VIEW"));
        assertFalse(DeviceManager.isPlaying("FS-VIEW"));
        // Once view 7 is gone, no microphone handler remains.
        assertTrue(dart.invokeNative(MIC, "setMicrophoneEnabled", Map.of("enabled", true)).notImplemented);

        // a view disposed before its login answers starts no player
        answerLoginsAfter(() -> {
            activity.createPlatformView("rc_drive_video_view", 8, Map.of("image_device_type", 4, "image_device_serial", "FS-VIEW"));
            activity.disposePlatformView(8);
        });
        assertFalse(DeviceManager.isPlaying("FS-VIEW"));
    }

    @Test
    public void emptySerialAndFailedLoginShowTheirMessage() throws Exception {
        MainActivity activity = main();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        View empty = activity.createPlatformView("rc_drive_video_view", 1,
                Map.of("image_device_type", "4", "image_device_serial", "")).getView();
        assertEquals(1, views(empty, "FunSDK设备序列号为空").size());
        // With no serial the microphone call fails with an error code rather than notImplemented.
        assertEquals("UNSUPPORTED_MIC", dart.invokeNative(MIC, "setMicrophoneEnabled", Map.of("enabled", true)).errorCode);

        View failed = activity.createPlatformView("rc_drive_video_view", 2,
                Map.of("image_device_type", 4, "image_device_serial", "FS-UNKNOWN")).getView();
        // The loading text is in place right after creation, before any login answer arrives.
        assertEquals(1, views(failed, "FunSDK 视频加载中").size());
        waitFor(() -> views(failed, "错误码: -404").size() == 1);
        assertEquals(1, views(failed, "FunSDK视频加载失败").size());
        assertEquals("视频加载失败-404", ShadowToast.getTextOfLatestToast());
        // Neither view sent any control action.
        assertEquals("[]", actions(dart));
    }
}
