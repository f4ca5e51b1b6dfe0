/*
 * Stand-in for Flutter's PlatformView: a native view that Flutter embeds, disposed when Dart drops it.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
