/*
 * configureFlutterEngine wires three things to the engine's Dart executor messenger: the shared
 * static copy, the factory for "rc_drive_video_view" views and the navigation method channel.
 */
package com.torridex.app;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Registers the drive video platform view, keeps the messenger that FunSdkDriveActivity reads,
 * and opens FunSdkDriveActivity when Dart calls openFunSdkDrive on the navigation channel.
 */
public class MainActivity extends FlutterActivity {
    private static final String NAVIGATION_CHANNEL = "rc_drive_video_view/navigation";
    /**
     * Being static, it holds the messenger of the most recently configured engine and stays null
     * until configureFlutterEngine has run.
     */
    private static BinaryMessenger sharedMessenger;

    public static BinaryMessenger getSharedMessenger() {
        return sharedMessenger;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        sharedMessenger = messenger;
        // Each create builds a new RcDriveVideoView from the creation arguments that the standard
        // codec decoded, with the same messenger and the view id.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(
                "rc_drive_video_view",
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    @SuppressWarnings("unchecked")
                    public PlatformView create(Context context, int viewId, Object args) {
                        return new RcDriveVideoView(context, (Map<String, Object>) args, messenger, viewId);
                    }
                });
        new MethodChannel(messenger, NAVIGATION_CHANNEL).setMethodCallHandler((call, result) -> {
            // Any other method name is answered with notImplemented, which the Dart caller
            // receives as a missing implementation.
            if (!"openFunSdkDrive".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // Missing arguments become null extras, and success with no value is sent right after
            // startActivity returns.
            startActivity(new Intent(this, FunSdkDriveActivity.class)
                    .putExtra("image_device_serial", (String) call.argument("image_device_serial"))
                    .putExtra("vehicle_name", (String) call.argument("vehicle_name"))
                    .putExtra("venue_name", (String) call.argument("venue_name")));
            result.success(null);
        });
    }
}
