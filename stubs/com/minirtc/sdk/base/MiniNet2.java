/*
 * Stand-in for the MiniRtc SDK's MiniNet2 (a native SDK that no registry serves). It connects for
 * real over TCP to a relay (see com.minirtc.sdk.standin.ChRelay for the wire format), opens a
 * device's RTC video there and hands each I420 frame to the IRtcIceLis from its own thread.
 * Connections and streams are process-wide, as in the native SDK.
 */
package com.minirtc.sdk.base;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MiniNet2 {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Socket> CONNS = new ConcurrentHashMap<>();
    private static final Map<String, Socket> STREAMS = new ConcurrentHashMap<>();
    private static volatile IClient client;
    private static volatile String auth = "0 -";

    /** Registers the client callbacks and gives it its object ids; returns 0. */
    public int Jni_CreateClient(IClient lis, int type) {
        client = lis;
        lis.SetObjectId(IDS.incrementAndGet());
        if (lis instanceof IBigTranOver) {
            ((IBigTranOver) lis).SetBigObjectId(IDS.incrementAndGet());
        }
        return 0;
    }

    public int Jni_Player_Ini() {
        return 0;
    }

    /** Auth info that every later open sends to the relay. */
    public int Jni_SetAuthInfo(int authId, String authCode) {
        auth = authId + " " + authCode;
        return 0;
    }

    /** Connects within 3 s; returns a positive handle, or -1 when ip:port cannot be reached. */
    public long Jni_Net_ConnectSyn(String ip, int port) {
        IClient c = client;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ip, port), 3000);
            long con = IDS.incrementAndGet();
            CONNS.put(con, s);
            if (c != null) c.OnConneced(con, ip + ":" + port);
            return con;
        } catch (IOException | IllegalArgumentException e) {
            if (c != null) c.OnConnectFail(ip + ":" + port);
            return -1;
        }
    }

    /**
     * Asks the relay for devId's video on connection con. Returns 1 when the relay accepts (frames
     * then go to lis.OnFrameData until Jni_CloseDevRtcAV(key)), -1 for an unknown connection,
     * -2 when the relay refuses or does not answer.
     */
    public int Jni_OpenDevRtcVideo(long con, String devId, int channel, String key, IRtcIceLis lis) {
        Socket s = CONNS.remove(con);
        if (s == null) return -1;
        try {
            OutputStream out = s.getOutputStream();
            out.write(("OPEN " + devId + " " + channel + " " + auth + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (in.readInt() != 1) throw new IOException("refused");
            s.setSoTimeout(0);
            STREAMS.put(key, s);
            Thread t = new Thread(() -> readFrames(s, in, key, lis), "minirtc-rtc-" + key);
            t.setDaemon(true);
            t.start();
            return 1;
        } catch (IOException e) {
            close(s);
            return -2;
        }
    }

    private static void readFrames(Socket s, DataInputStream in, String key, IRtcIceLis lis) {
        try {
            while (STREAMS.get(key) == s) {
                int w = in.readInt(), h = in.readInt(), cw = (w + 1) / 2, cl = cw * ((h + 1) / 2);
                byte[] py = new byte[w * h], pu = new byte[cl], pv = new byte[cl];
                in.readFully(py);
                in.readFully(pu);
                in.readFully(pv);
                if (STREAMS.get(key) == s) lis.OnFrameData(key, w, h, w, py, py.length, pu, cl, pv, cl);
            }
        } catch (IOException ignored) {
        } finally {
            STREAMS.remove(key, s);
            close(s);
        }
    }

    /** Stops the stream opened under key; returns 0, or -1 when none is open. */
    public int Jni_CloseDevRtcAV(String key) {
        Socket s = STREAMS.remove(key);
        if (s == null) return -1;
        close(s);
        return 0;
    }

    /**
     * I420 (Y plane of w*h, then U and V of ceil(w/2)*ceil(h/2)) to packed R,G,B with BT.601
     * studio-range coefficients. Returns the bytes written, or -1 when a buffer is too small.
     */
    public int Jni_I420ToRgb24(byte[] py, int plens, byte[] pu, int ulens, byte[] pv, int vlens,
            byte[] out, int outlen, int w, int h) {
        int cw = (w + 1) / 2, cl = cw * ((h + 1) / 2);
        if (plens < w * h || ulens < cl || vlens < cl || outlen < w * h * 3 || out.length < outlen) return -1;
        for (int y = 0, o = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = 298 * ((py[y * w + x] & 0xff) - 16), i = (y / 2) * cw + x / 2;
                int d = (pu[i] & 0xff) - 128, e = (pv[i] & 0xff) - 128;
                out[o++] = clamp(c + 409 * e);
                out[o++] = clamp(c - 100 * d - 208 * e);
                out[o++] = clamp(c + 516 * d);
            }
        }
        return w * h * 3;
    }

    private static byte clamp(int v) {
        return (byte) Math.max(0, Math.min(255, (v + 128) >> 8));
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
