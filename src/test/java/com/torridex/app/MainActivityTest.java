/*
 * Robolectric tests of MainActivity's platform-view factory and its Dart channels. A view with an
 * unrecognised image_device_type gets a placeholder. The tests follow how the rc_drive_microphone
 * handler belongs to the view that set it, across the creation and disposal of two views. They
 * also check that the navigation channel's openFunSdkDrive call starts FunSdkDriveActivity with
 * the Dart arguments as intent extras.
 */
package com.torridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly resumed activity and
     * its own Dart executor.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    @Test
    public void unknownTypeShowsPlaceholderAndDisposeRemovesViews() {
        Map<String, Object> params = new HashMap<>();
        params.put("image_device_type", "9");
        params.put("vehicle_name", "");
        params.put("image_device_serial", "SN9");
        PlatformView view = activity.createPlatformView("rc_drive_video_view", 7, params);
        ViewGroup root = (ViewGroup) view.getView();
        // The view sits inside the activity window rather than being left detached.
        assertSame(activity.getWindow().getDecorView(), root.getRootView());
        ViewGroup placeholder = (ViewGroup) root.getChildAt(0);
        assertEquals("原生图传", ((TextView) placeholder.getChildAt(0)).getText().toString());
        assertEquals("未知图传类型: 9\nSN9", ((TextView) placeholder.getChildAt(1)).getText().toString());
        // The shared messenger is the same executor that the test calls through.
        assertSame(dart, MainActivity.getSharedMessenger());
        Map<String, Object> on = new HashMap<>();
        on.put("enabled", true);
        assertEquals("UNSUPPORTED_MIC", dart.invokeNative("rc_drive_microphone", "setMicrophoneEnabled", on).errorCode);
        // mute is left unhandled; only setMicrophoneEnabled answers.
        assertTrue(dart.invokeNative("rc_drive_microphone", "mute", on).notImplemented);

        // View 8 is created with the same parameters before view 7 goes, to check that disposing
        // one does not clear the other's handler.
        activity.createPlatformView("rc_drive_video_view", 8, params);
        activity.disposePlatformView(7);
        // Disposal empties view 7's root and detaches it.
        assertEquals(0, root.getChildCount());
        assertNull(root.getParent());
        // the newer view keeps its microphone handler until it is disposed itself
        assertEquals("UNSUPPORTED_MIC", dart.invokeNative("rc_drive_microphone", "setMicrophoneEnabled", on).errorCode);
        activity.disposePlatformView(8);
        assertTrue(dart.invokeNative("rc_drive_microphone", "setMicrophoneEnabled", on).notImplemented);
    }

    @Test
    public void dartCallOpensFunSdkDriveActivityWithExtras() {
        Map<String, Object> args = new HashMap<>();
        args.put("image_device_serial", "FS1");
        args.put("vehicle_name", "Car 1");
        args.put("venue_name", "Track");
        // answered means the handler replied; the started activity is read back from the shadow
        // below.
        assertTrue(dart.invokeNative("rc_drive_video_view/navigation", "openFunSdkDrive", args).answered);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FunSdkDriveActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("FS1", intent.getStringExtra("image_device_serial"));
        assertEquals("Car 1", intent.getStringExtra("vehicle_name"));
        assertEquals("Track", intent.getStringExtra("venue_name"));
        // Any other method name on the navigation channel is left unhandled.
        assertTrue(dart.invokeNative("rc_drive_video_view/navigation", "other", args).notImplemented);
    }
}
