/*
 * Robolectric tests, with native graphics, of the FunSDK drive screen that MainActivity starts
 * when Dart calls it. open() sends openFunSdkDrive over the navigation channel with a serial, a
 * vehicle and a venue. It checks that the next started Intent targets FunSdkDriveActivity and
 * builds that activity from the Intent. Helpers shared with FunSdkDriveViewTest register devices,
 * sample pixels, find views by text, press controls and read the actions sent back to Dart.
 */
package com.torridex.app;

import static com.torridex.app.FunSdkDriveViewTest.RED;
import static com.torridex.app.FunSdkDriveViewTest.actions;
import static com.torridex.app.FunSdkDriveViewTest.pixels;
import static com.torridex.app.FunSdkDriveViewTest.views;
import static com.torridex.app.FunSdkDriveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.manager.device.DeviceManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunSdkDriveActivityTest {
    private DartExecutor dart;

    /** Dart asks MainActivity to open the drive screen for the serial; the screen it starts is built. */
    private ActivityController<FunSdkDriveActivity> open(String serial) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        // answered must be true, meaning MainActivity handled the method call.
        assertTrue(dart.invokeNative("rc_drive_video_view/navigation", "openFunSdkDrive",
                Map.of("image_device_serial", serial, "vehicle_name", "车1", "venue_name", "A场")).answered);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FunSdkDriveActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FunSdkDriveActivity.class, intent).setup();
    }

    @Test
    public void knownSerialShowsFramesAndSendsEveryAction() throws Exception {
        FunSdkDriveViewTest.addDevice("FS-ACT");
        ActivityController<FunSdkDriveActivity> screen = open("FS-ACT");
        View root = screen.get().getWindow().getDecorView();
        // The title is the vehicle and the venue joined by two spaces, followed by " · FunSDK".
        assertEquals(1, views(root, "车1  A场 · FunSDK").size());
        // The three sampled pixels all turn RED once frames are drawn.
        waitFor(() -> pixels(root).equals(List.of(RED, RED, RED)));
        assertTrue(DeviceManager.isPlaying("FS-ACT"));

        FunSdkDriveViewTest.useControls(root);
        // Pressing the controls must send exactly the CONTROL_ACTIONS list, formatted with an
        // empty argument, and leave the screen finishing.
        assertEquals(String.format(FunSdkDriveViewTest.CONTROL_ACTIONS, ""), actions(dart));
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        // Destroying the screen stops the device player.
        assertFalse(DeviceManager.isPlaying("FS-ACT"));

        screen = open("FS-ACT");
        waitFor(() -> DeviceManager.isPlaying("FS-ACT"));
        // Back sends a single back action and finishes the screen.
        screen.get().onBackPressed();
        assertEquals("[{action=back}]", actions(dart));
        assertTrue(screen.get().isFinishing());
        screen.destroy();

        // a login answered after the screen is destroyed starts no player
        FunSdkDriveViewTest.answerLoginsAfter(() -> open("FS-ACT").pause().stop().destroy());
        // The screen is paused, stopped and destroyed before the login is answered, so no player
        // may start.
        assertFalse(DeviceManager.isPlaying("FS-ACT"));
    }

    @Test
    public void emptySerialAndFailedLoginToastAndFinish() throws Exception {
        // An empty serial shows a toast and finishes at once, without waiting.
        FunSdkDriveActivity empty = open("").get();
        assertEquals("FunSDK设备序列号为空", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        FunSdkDriveActivity failed = open("FS-NONE").get();
        // A failed login finishes the screen later, hence the waitFor. The toast carries the 404
        // code.
        waitFor(failed::isFinishing);
        assertEquals("视频加载失败-404", ShadowToast.getTextOfLatestToast());
    }
}
