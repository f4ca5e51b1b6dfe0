/*
 * Stand-in for Flutter's PlatformViewsController. It keeps the registry and plays the part of
 * Flutter's compositor: a view that Dart creates is built by its factory and attached to the
 * activity's window, and removed again when Dart disposes of it.
 */
package io.flutter.plugin.platform;

import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView create(ViewGroup host, String viewType, int viewId, Object creationParams) {
        PlatformViewFactory factory = registry.factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No platform view factory registered for " + viewType);
        }
        PlatformView view = factory.create(host.getContext(), viewId, creationParams);
        views.put(viewId, view);
        host.addView(view.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void dispose(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getView().getParent();
            view.dispose();
            if (parent != null) {
                parent.removeView(view.getView());
            }
        }
    }
}
