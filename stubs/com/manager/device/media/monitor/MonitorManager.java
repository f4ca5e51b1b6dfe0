/*
 * Stand-in for the FunSDK device SDK's MonitorManager (a native SDK that no registry serves): the
 * live-view player. startMonitor streams the device's frames to the YUV listener from its own
 * thread, 25 a second, until stopPlay.
 */
package com.manager.device.media.monitor;

import android.view.ViewGroup;

import com.lib.MsgContent;
import com.manager.device.DeviceManager;
import com.manager.device.media.MediaManager;
import com.manager.device.media.attribute.PlayerAttribute;

public class MonitorManager extends MediaManager {
    private final PlayerAttribute attribute;
    private OnMediaManagerYUVListener listener;
    private Thread player;
    private DeviceManager.Device device;

    public MonitorManager(ViewGroup playView, String devId) {
        attribute = new PlayerAttribute(devId);
    }

    // The stand-in has no decoder, sound or surface of its own: these settings change nothing.
    public void setPlayMode(int playMode) {
    }

    public void setOnMediaManagerListener(OnMediaManagerYUVListener listener) {
        this.listener = listener;
    }

    public void setStreamType(int streamType) {
        attribute.streamType = streamType;
    }

    public void setVideoFullScreen(boolean fullScreen) {
    }

    public void setHardDecode(boolean hardDecode) {
    }

    public void setRealTimeEnable(boolean realTime) {
    }

    public void closeVoiceBySound() {
    }

    public void setZOrderOnTop(boolean onTop) {
    }

    public void setZOrderMediaOverlay(boolean mediaOverlay) {
    }

    public synchronized void startMonitor() {
        if (player != null) {
            return;
        }
        DeviceManager.Device dev = DeviceManager.getLoggedInDevice(attribute.devId);
        if (dev == null) {
            DeviceManager.SDK_THREAD.execute(() -> {
                if (listener != null) {
                    listener.onFailed(attribute, DeviceManager.START_MONITOR, DeviceManager.ERROR_UNKNOWN_DEVICE);
                }
            });
            return;
        }
        device = dev;
        dev.players++;
        attribute.playState = PlayerAttribute.STATE_PLAYING;
        player = new Thread(() -> {
            report(PlayerAttribute.STATE_PLAYING);
            if (listener != null) {
                listener.onVideoBufferEnd(attribute, new MsgContent(attribute.devId, null, 0));
            }
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    OnMediaManagerYUVListener l = listener;
                    if (l != null) {
                        l.onResultYUVData(attribute, dev.width, dev.height, dev.frame);
                    }
                    Thread.sleep(40);
                }
            } catch (InterruptedException ignored) {
            }
        }, "FunSDK-play-" + attribute.devId);
        player.setDaemon(true);
        player.start();
    }

    /** Stops the stream; no frame is handed over once this returns. */
    public void stopPlay() {
        Thread thread;
        synchronized (this) {
            thread = player;
            player = null;
            if (thread == null) {
                return;
            }
            device.players--;
        }
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        attribute.playState = PlayerAttribute.STATE_STOPPED;
        DeviceManager.SDK_THREAD.execute(() -> report(PlayerAttribute.STATE_STOPPED));
    }

    public void destroyPlay() {
        stopPlay();
        listener = null;
    }

    private void report(int state) {
        OnMediaManagerYUVListener l = listener;
        if (l != null) {
            l.onMediaPlayState(attribute, state);
        }
    }
}
