/* Stand-in for the Android WebRTC library (org.webrtc; native, not served for a desktop JVM): only what the project calls. */
package org.webrtc;

/** An EGL context holder; the stand-in keeps no GL state, only whether it is released. */
public class EglBase {
    public interface Context {
    }

    private volatile Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (context == null) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        context = null;
    }
}
