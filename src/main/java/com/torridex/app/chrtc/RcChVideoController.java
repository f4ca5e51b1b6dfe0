/*
 * connect posts a multipart form to the device-list endpoint on a background thread and finds the
 * entry whose DevId matches. It then parses that entry's CtlServer field into an ip and a port.
 * startVideoStream takes a MiniNet2 from MiniRtcManager, initializes the player, connects
 * synchronously and opens the device video with this object as listener. Decoded I420 frames
 * arrive in OnFrameData, are converted to RGB24 in a shared buffer, and a copy is handed to
 * VideoSurface on the main thread. disconnect closes the stream by its device key and clears the
 * handles that OnFrameData checks.
 */
package com.torridex.app.chrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.minirtc.sdk.base.IRtcIceLis;
import com.minirtc.sdk.base.MiniNet2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the CH device's relay server, connects to it and opens the device's RTC video stream.
 */
public class RcChVideoController implements IRtcIceLis {

    private static final String TAG = "RcChVideoController";
    private static final int AUTH_ID = 0;
    private static final String AUTH_CODE = "YOUR_AUTH_CODE";
    /**
     * Read at every connect, so a new value applies from the next device-list request.
     */
    public static String DEVICE_LIST_URL = "https://rtc.minirtc.com/Iot/Dev/GetUserDevs";

    private final Context context;
    private final VideoSurface videoSurface;
    /**
     * Bound to the main looper, so toasts and surface updates posted from the network thread or
     * from native callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Written on the connect thread and read by native frame callbacks and disconnect. OnFrameData
     * copies it to a local before checking it for null, so the checked value is the one it uses.
     */
    private MiniNet2 rtcSdk;
    private String devId;
    private String devIp;
    private int devPort;
    private String devKey;

    /**
     * Allocated anew each time a stream starts and overwritten in place by every converted frame.
     */
    private byte[] videoBuffer;

    public RcChVideoController(Context context, VideoSurface videoSurface) {
        // Keeps only the application context, so the controller does not hold a reference to the
        // Context passed in.
        this.context = context.getApplicationContext();
        this.videoSurface = videoSurface;
    }

    /**
     * Returns at once. The lookup, parsing and native connect all run on a new thread named
     * rc-ch-device-list, and their outcome reaches the user only through toasts and frame
     * callbacks.
     */
    public void connect(String devId) {
        this.devId = devId;
        if (devId == null || devId.isEmpty()) {
            showToast("CH设备序列号为空");
            return;
        }
        new Thread(() -> {
            try {
                String resp = requestDeviceList(AUTH_ID, AUTH_CODE);
                JSONObject root = new JSONObject(resp);
                // optInt yields 0 when code is missing, so a missing code fails here just like any
                // other non-200 value.
                if (root.optInt("code") != 200) {
                    showToast("CH设备列表获取失败");
                    return;
                }
                JSONArray list = root.optJSONArray("list");
                JSONObject devObj = null;
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        // The first match wins. Entries that are not JSON objects are skipped, and
                        // the comparison is exact and case-sensitive.
                        if (item != null && this.devId.equals(item.optString("DevId"))) {
                            devObj = item;
                            break;
                        }
                    }
                }
                if (devObj == null) {
                    showToast("CH设备信息未找到");
                    return;
                }
                String ctlServer = devObj.optString("CtlServer", "").trim();
                Log.d(TAG, "matched CH devId=" + this.devId + " ctlServer=" + ctlServer + " raw=" + devObj);
                // CtlServer has the form "ip|port"
                String[] serverInfo = ctlServer.split("\\|");
                // For "host|8000" this gives ["host", "8000"]. "host|" splits to a single element
                // because split drops trailing empty strings, so it is rejected. Any field after
                // the port is ignored.
                if (serverInfo.length < 2) {
                    showToast("CH转发服务器无效");
                    return;
                }
                devIp = serverInfo[0].trim();
                // A non-numeric port throws NumberFormatException, which the outer catch turns
                // into the generic connection-failure toast.
                devPort = Integer.parseInt(serverInfo[1].trim());

                if (devIp.isEmpty() || devPort <= 0 || devPort > 65535) {
                    Log.e(TAG, "invalid CH server ip=" + devIp + " port=" + devPort);
                    showToast("CH连接参数无效");
                    return;
                }

                startVideoStream();
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
                showToast("CH视频连接失败");
            }
        }, "rc-ch-device-list").start();
    }

    /**
     * Runs on the connect thread and blocks there during Jni_Net_ConnectSyn. It re-checks ip and
     * port because it reads them from fields, not parameters.
     */
    private void startVideoStream() {
        if (devIp == null || devIp.isEmpty() || devPort <= 0 || devPort > 65535) {
            Log.e(TAG, "skip CH native connect invalid ip=" + devIp + " port=" + devPort);
            showToast("CH连接参数无效");
            return;
        }

        rtcSdk = MiniRtcManager.getInstance().createSdk();
        rtcSdk.Jni_Player_Ini();
        // 1920 × 1080 pixels × 3 bytes of RGB24 gives 6,220,800 bytes. This length is passed to
        // the conversion as the buffer capacity.
        videoBuffer = new byte[1920 * 1080 * 3];

        // For devId "ABC" the key is "ABC|1". disconnect needs this same key to close the stream.
        devKey = devId + "|1";
        Log.d(TAG, "Jni_Net_ConnectSyn ip=" + devIp + " port=" + devPort);
        long con = rtcSdk.Jni_Net_ConnectSyn(devIp, devPort);
        // Only a positive connection id counts as success.
        if (con <= 0) {
            showToast("CH视频服务器连接失败");
            return;
        }

        MiniNet2 authSdk = new MiniNet2();
        authSdk.Jni_SetAuthInfo(AUTH_ID, AUTH_CODE);

        // Passing this as the listener routes ICE status and frames back through the callbacks
        // below. Only a return of 1 is treated as success.
        int ret = rtcSdk.Jni_OpenDevRtcVideo(con, devId, 0, devKey, this);
        Log.d(TAG, "Jni_OpenDevRtcVideo ret=" + ret);
        if (ret != 1) {
            showToast("CH视频打开失败: " + ret);
        }
    }

    /**
     * Makes no native call if no stream was started. Close errors are only logged, and the fields
     * are cleared either way, so later frame callbacks return early. videoBuffer is left
     * allocated.
     */
    public void disconnect() {
        if (rtcSdk != null && devKey != null) {
            try {
                rtcSdk.Jni_CloseDevRtcAV(devKey);
            } catch (Exception e) {
                Log.e(TAG, "close failed", e);
            }
        }
        rtcSdk = null;
        devKey = null;
    }

    @Override
    public void OnIceStatus(String key, int status) {
        Log.d(TAG, "OnIceStatus key=" + key + " status=" + status);
    }

    @Override
    public int OnPreDeFrame(String key, int type, byte[] data, int w, int h) {
        // Returns 0 for every frame without inspecting its data.
        return 0;
    }

    @Override
    public void OnFrameData(String key, int w, int h, int dataw, byte[] py, int plens,
            byte[] pu, int ulens, byte[] pv, int vlens) {
        MiniNet2 sdk = rtcSdk;
        byte[] buffer = videoBuffer;
        if (sdk == null || buffer == null || w <= 0 || h <= 0) {
            return;
        }
        // Converts the three I420 planes (full-size luma and quarter-size chroma) into packed
        // RGB24 in buffer.
        sdk.Jni_I420ToRgb24(py, plens, pu, ulens, pv, vlens, buffer, buffer.length, w, h);
        // The posted update gets its own copy, since the next frame converts into the same buffer.
        byte[] frame = Arrays.copyOf(buffer, w * h * 3);
        // The copy holds exactly w*h*3 bytes, for example 921,600 for 640×480, so update receives
        // a tightly packed frame for that size.
        uiHandler.post(() -> videoSurface.update(frame, w, h));
    }

    /**
     * Sends page=-1, AuthId and AuthCode as multipart/form-data. The returned body has its line
     * breaks removed, since readLine strips them and lines are appended with no separator. A
     * non-2xx status throws IOException, and the connection is disconnected on every path.
     */
    private String requestDeviceList(int authId, String authCode) throws IOException {
        // The timestamp makes the boundary differ per request. Field values must not contain it,
        // or the body would be split in the wrong place.
        String boundary = "Boundary-" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(DEVICE_LIST_URL)
                    .openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream();
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                writeFormField(writer, boundary, "\r\n", "page", "-1");
                writeFormField(writer, boundary, "\r\n", "AuthId", String.valueOf(authId));
                writeFormField(writer, boundary, "\r\n", "AuthCode", authCode);
                // The boundary followed by "--" is the closing delimiter that ends the multipart
                // body.
                writer.append("--").append(boundary).append("--").append("\r\n");
                writer.flush();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one part: a delimiter line, a Content-Disposition header, a blank line, then the
     * value, each ending in lineFeed. Callers pass CRLF, which multipart bodies require.
     */
    private void writeFormField(PrintWriter writer, String boundary, String lineFeed,
            String name, String value) {
        writer.append("--").append(boundary).append(lineFeed);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"")
                .append(lineFeed);
        writer.append(lineFeed);
        writer.append(value).append(lineFeed);
        writer.flush();
    }

    private void showToast(String msg) {
        uiHandler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }
}
