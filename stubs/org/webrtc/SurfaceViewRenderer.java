/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A view that takes frames once initialised; it keeps the frame size and drops frames after release. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        events = rendererEvents;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public synchronized boolean isInitialized() {
        return eglContext != null;
    }

    public synchronized void release() {
        eglContext = null;
        frameWidth = frameHeight = 0;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (eglContext == null || frame.getRotatedWidth() == frameWidth && frame.getRotatedHeight() == frameHeight) {
            return;
        }
        boolean first = frameWidth == 0;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        post(this::requestLayout);
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            events.onFrameResolutionChanged(frameWidth, frameHeight, 0);
        }
    }
}
