/*
 * Stand-in for the CH cloud's device-list service (GetUserDevs), on loopback: it replaces the
 * HTTPS server that RcChVideoController.DEVICE_LIST_URL names. It reads the multipart POST's
 * AuthId and AuthCode fields and answers {"code":200,"list":[{"DevId":..,"CtlServer":..},..]},
 * or {"code":401,"msg":..} when an auth code is required and the request's differs.
 */
package com.minirtc.sdk.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChCloud {
    private static final Pattern FIELD = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);
    private final HttpServer server;

    /**
     * Serves the devices (DevId -> CtlServer "ip|port", in map order) on 127.0.0.1 at a free
     * port; authCode null accepts any AuthCode.
     */
    public ChCloud(Map<String, String> devices, String authCode) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Iot/Dev/GetUserDevs", ex -> answer(ex, devices, authCode));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Iot/Dev/GetUserDevs";
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, Map<String, String> devices, String authCode) throws IOException {
        Map<String, String> form = new HashMap<>();
        Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) form.put(m.group(1), m.group(2));
        JsonObject root = new JsonObject();
        if (!ex.getRequestMethod().equals("POST") || !form.containsKey("AuthId")) {
            root.addProperty("code", 400);
            root.addProperty("msg", "bad request");
        } else if (authCode != null && !authCode.equals(form.get("AuthCode"))) {
            root.addProperty("code", 401);
            root.addProperty("msg", "auth failed");
        } else {
            JsonArray list = new JsonArray();
            devices.forEach((id, ctl) -> {
                JsonObject d = new JsonObject();
                d.addProperty("DevId", id);
                d.addProperty("CtlServer", ctl);
                list.add(d);
            });
            root.addProperty("code", 200);
            root.add("list", list);
        }
        byte[] body = root.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
