/*
 * Stand-in for the Flutter engine's application class (the Flutter engine is a host program that
 * is not rebuilt here). It only has to exist as the base class of RcFlutterApplication.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
