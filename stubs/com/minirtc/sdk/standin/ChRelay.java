/*
 * Stand-in for a CH relay (CtlServer) and the devices behind it, on loopback: it replaces the
 * CH forwarding server that MiniNet2 connects to. Wire format (TCP): the client sends one line
 * "OPEN <devId> <channel> <authId> <authCode>"; the relay answers int 1 and then streams the
 * device's I420 frames at 25 fps, each as int width, int height, Y, U, V planes, until the client
 * closes; for an unknown device it answers int 0 and closes.
 */
package com.minirtc.sdk.standin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChRelay {
    /**
     * A device's video: one or more I420 frames of width x height back to back (a trailing part
     * frame is ignored), played in a loop.
     */
    public record Video(int width, int height, byte[] i420) {
        public Video {
            if (i420.length < frameSize(width, height)) throw new IllegalArgumentException("no whole I420 frame");
        }

        static int frameSize(int width, int height) {
            return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        }
    }

    private final Map<String, Video> devices;
    private final ServerSocket server;
    private final Set<Socket> streams = ConcurrentHashMap.newKeySet();

    /** Listens on 127.0.0.1 at a free port for the given devices (serial -> video). */
    public ChRelay(Map<String, Video> devices) throws IOException {
        this.devices = devices;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "ch-relay");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Streams being sent now. */
    public int openStreams() {
        return streams.size();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : streams) s.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "ch-relay-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String[] open = line == null ? new String[0] : line.split(" ");
            Video v = open.length > 1 && open[0].equals("OPEN") ? devices.get(open[1]) : null;
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(v == null ? 0 : 1);
            if (v == null) return;
            streams.add(s);
            int size = Video.frameSize(v.width(), v.height()), whole = v.i420().length / size * size;
            for (int off = 0; ; off = (off + size) % whole) {
                out.writeInt(v.width());
                out.writeInt(v.height());
                out.write(v.i420(), off, size);
                out.flush();
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            streams.remove(s);
        }
    }
}
