/*
 * Stand-in for Flutter's FlutterActivity: it makes an engine, hands it to configureFlutterEngine
 * as the real embedding does, and shows a full-screen host in which Dart's platform views are
 * attached (createPlatformView, disposePlatformView).
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private FrameLayout flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FrameLayout(this);
        flutterView.setBackgroundColor(Color.DKGRAY);
        setContentView(flutterView);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Dart creating a platform view of a registered type: the view is attached to this window. */
    public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
        return flutterEngine.getPlatformViewsController().create(flutterView, viewType, viewId, creationParams);
    }

    /** Dart dropping a platform view: it is disposed of and detached. */
    public void disposePlatformView(int viewId) {
        flutterEngine.getPlatformViewsController().dispose(viewId);
    }
}
