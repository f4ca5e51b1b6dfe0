/*
 * Stand-in for the FunSDK device SDK's TalkManager (a native SDK that no registry serves): two-way
 * talk with a logged-in device of the stand-in device. Start and stop answer through
 * OnTalkListener from the SDK thread.
 */
package com.manager.device.media;

import android.content.Context;

import com.manager.device.DeviceManager;

public class TalkManager {
    private final String devId;
    private final OnTalkListener listener;
    private int chnId;
    private boolean deviceVoiceOpen;

    public TalkManager(Context context, String devId, OnTalkListener listener) {
        this.devId = devId;
        this.listener = listener;
    }

    public void setChnId(int chnId) {
        this.chnId = chnId;
    }

    /** Opens talk both ways; openVoice also plays the device's voice here. */
    public void startTalkByDoubleDirection(boolean openVoice) {
        DeviceManager.Device device = DeviceManager.getLoggedInDevice(devId);
        if (device != null) {
            device.talking = true;
            deviceVoiceOpen = openVoice;
        }
        DeviceManager.SDK_THREAD.execute(() ->
                listener.onStartTalkResult(device == null ? DeviceManager.ERROR_UNKNOWN_DEVICE : 0));
    }

    public void stopTalkByDoubleDirection() {
        stopTalkThread();
        DeviceManager.SDK_THREAD.execute(() -> listener.onStopTalkResult(0));
    }

    /** Ends the talk with the device without answering. */
    public void stopTalkThread() {
        DeviceManager.Device device = DeviceManager.getLoggedInDevice(devId);
        if (device != null) {
            device.talking = false;
        }
        deviceVoiceOpen = false;
    }

    /** This stand-in changes no voice, so it holds no sound processing to release. */
    public void releaseSoundTouch() {
    }

    public interface OnTalkListener {
        void onStartTalkResult(int result);

        void onStopTalkResult(int result);

        void onVoiceOperateResult(int operation, int result);

        void onTalkDisconnect();
    }
}
