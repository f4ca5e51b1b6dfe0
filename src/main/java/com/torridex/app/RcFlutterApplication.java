/*
 * Application class that only inherits Flutter's base application behavior.
 */
package com.torridex.app;

import io.flutter.app.FlutterApplication;

public class RcFlutterApplication extends FlutterApplication {
}
