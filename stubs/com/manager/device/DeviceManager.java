/*
 * Stand-in for the FunSDK device SDK's DeviceManager (a native SDK that no registry serves),
 * together with the camera it talks to: the stand-in device knows only the serials given to
 * addDevice, each streaming the I420 frame given with it. Results come from the SDK thread.
 */
package com.manager.device;

import android.view.ViewGroup;

import com.manager.device.media.monitor.MonitorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceManager {
    /** Message ids of the operations, as reported to onFailed. */
    public static final int LOGIN = 1, START_MONITOR = 2, START_TALK = 3;
    /** The error id for a serial the device does not know (or one not logged in). */
    public static final int ERROR_UNKNOWN_DEVICE = -404;
    /** The SDK's own thread, on which results are delivered. */
    public static final ExecutorService SDK_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FunSDK");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final DeviceManager instance = new DeviceManager();

    /** One device: its frame, and whether it is logged in, playing and talking. */
    public static class Device {
        public final int width;
        public final int height;
        public final byte[] frame;
        public volatile boolean loggedIn;
        public volatile int players;
        public volatile boolean talking;

        Device(int width, int height, byte[] frame) {
            this.width = width;
            this.height = height;
            this.frame = frame;
        }
    }

    /** Makes the serial known; its stream is the I420 frame (width * height * 3 / 2 bytes), repeated. */
    public static void addDevice(String serial, int width, int height, byte[] i420) {
        if (width <= 0 || height <= 0 || i420.length < width * height * 3 / 2) {
            throw new IllegalArgumentException("an I420 frame of " + width + "x" + height + " needs " + width * height * 3 / 2 + " bytes");
        }
        devices.put(serial, new Device(width, height, i420));
    }

    /** The known, logged-in device with the id, or null. */
    public static Device getLoggedInDevice(String devId) {
        Device device = devId == null ? null : devices.get(devId);
        return device != null && device.loggedIn ? device : null;
    }

    public static boolean isPlaying(String serial) {
        Device device = devices.get(serial);
        return device != null && device.players > 0;
    }

    public static boolean isTalking(String serial) {
        Device device = devices.get(serial);
        return device != null && device.talking;
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    public void loginDev(String devId, OnDevManagerListener listener) {
        SDK_THREAD.execute(() -> {
            Device device = devId == null ? null : devices.get(devId);
            if (device == null) {
                listener.onFailed(devId, LOGIN, "Login", ERROR_UNKNOWN_DEVICE);
                return;
            }
            device.loggedIn = true;
            listener.onSuccess(devId, LOGIN, null);
        });
    }

    public MonitorManager createMonitorPlayer(ViewGroup playView, String devId) {
        return new MonitorManager(playView, devId);
    }

    public interface OnDevManagerListener {
        void onSuccess(String devId, int operationType, Object result);

        void onFailed(String devId, int msgId, String jsonName, int errorId);
    }
}
