package com.torridex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.manager.device.DeviceManager;
import com.minirtc.sdk.standin.ChRelay;
import com.minirtc.sdk.standin.ChStandIns;
import com.torridex.standin.yl.YlSignalServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: runs MainActivity under Robolectric with the Flutter stand-in playing Dart,
 * creates one drive view (or opens FunSdkDriveActivity) from system properties, starts the
 * stand-in that its back end needs on loopback, runs for a few seconds, then prints what Dart
 * received and the texts on screen and writes a PNG of the screen. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class AppStartExample {
    @Test
    public void start() throws Exception {
        String type = System.getProperty("type", "0");
        String serial = System.getProperty("serial", "");
        // size must have the form WIDTHxHEIGHT: the default "320x240" gives width 320 and height
        // 240, and a value without an x fails on size[1].
        String[] size = System.getProperty("size", "320x240").split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        byte[] frame = i420(System.getProperty("frame", "green"), width, height);
        // devices falls back to serial; the isEmpty check is needed because "".split(",") yields
        // one empty element, which would register a device with no name.
        String devices = System.getProperty("devices", serial);
        startStandIns(type, devices.isEmpty() ? new String[0] : devices.split(","), width, height, frame);

        // setup() runs create, start and resume, so configureFlutterEngine has registered the view
        // factory and the navigation channel before the calls below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        Activity shown = main;
        Map<String, Object> params = new HashMap<>();
        params.put("image_device_serial", serial);
        params.put("serial_number", System.getProperty("serial_number", ""));
        params.put("vehicle_name", System.getProperty("vehicle", ""));
        params.put("venue_name", System.getProperty("venue", ""));
        // With -Dactivity=true the drive activity is opened through the navigation call;
        // image_device_type is only put in the else branch, since the activity intent carries just
        // serial, vehicle and venue.
        if (Boolean.getBoolean("activity")) {
            dart.invokeNative("rc_drive_video_view/navigation", "openFunSdkDrive", params);
            // This is the intent that MainActivity's navigation handler passed to startActivity;
            // Robolectric records it rather than starting it, so the activity is built from it by
            // hand.
            Intent intent = shadowOf(main).getNextStartedActivity();
            shown = Robolectric.buildActivity(FunSdkDriveActivity.class, intent).setup().get();
        } else {
            params.put("image_device_type", type);
            main.createPlatformView("rc_drive_video_view", 1, params);
        }
        // The default of 5 seconds gives end = now + 5000 ms, about 100 rounds of the loop below.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only tags that start with one of these prefixes are printed.
            if (item.tag.matches("Rc.*|FunSdk.*|MiniRtc.*|PeerConnection.*|AppRTC.*")) {
                System.out.println("Log " + item.tag + ": " + item.msg);
            }
        }
        for (String line : dart.receivedLog()) {
            System.out.println("Dart received " + line);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (shown.isFinishing()) {
            System.out.println(shown.getClass().getSimpleName() + " finished");
        }
        // This is the decor view of the activity shown, sized by the 800 by 400 dp landscape
        // qualifiers on the class.
        View screen = shown.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap relies on the native graphics mode set on the class.
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/app-start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Each device gets the same frame twice, in DeviceManager and as a ChRelay.Video entry. Type
     * "3" then starts ChStandIns with that map, type "2" starts YlSignalServer with the names, and
     * any other type starts neither.
     */
    private static void startStandIns(String type, String[] devices, int width, int height, byte[] frame) throws Exception {
        Map<String, ChRelay.Video> chDevices = new HashMap<>();
        for (String device : devices) {
            DeviceManager.addDevice(device, width, height, frame);
            chDevices.put(device, new ChRelay.Video(width, height, frame));
        }
        if ("3".equals(type)) {
            ChStandIns.start(chDevices);
        } else if ("2".equals(type)) {
            YlSignalServer.start(devices);
        }
    }

    /**
     * Walks the tree depth first and prints every shown TextView, which includes buttons and edit
     * fields, since they extend TextView.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Text on screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** One I420 frame: the raw file at the path, or one colour (a name or #rrggbb) all over. */
    static byte[] i420(String frame, int width, int height) throws Exception {
        // A readable file is returned as it is, whatever its length; otherwise the string must be
        // a colour that Color.parseColor accepts, or parsing throws.
        File file = new File(frame);
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        int rgb = android.graphics.Color.parseColor(frame);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // This is the integer BT.601 conversion; + binds tighter than >>, so the whole sum is
        // shifted. For "#00ff00": y = (32895+128)>>8 + 16 = 144, u = (-18870+128)>>8 + 128 = 54
        // (the shift floors -73.2 to -74), v = (-23970+128)>>8 + 128 = 34.
        int y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
        int u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
        int v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
        // The layout is 4:2:0: a full Y plane, then quarter-size U and V planes. 320x240 gives
        // 76800 Y bytes, 19200 U, 19200 V and 115200 in total.
        byte[] data = new byte[width * height * 3 / 2];
        int luma = width * height;
        java.util.Arrays.fill(data, 0, luma, (byte) y);
        java.util.Arrays.fill(data, luma, luma + luma / 4, (byte) u);
        // V fills to data.length, so any byte left over from integer rounding at odd sizes ends up
        // in V.
        java.util.Arrays.fill(data, luma + luma / 4, data.length, (byte) v);
        return data;
    }
}
