/*
 * Stand-in for the FunSDK cloud shadow service (a server that no registry serves), reached through
 * FunSDK's shadow calls: keeps each device's configs in memory, answers gets (8800) and sets (8801),
 * and pushes each later set of a listened key (8802) to the users listening (8803 add, 8804 remove).
 */
package com.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ShadowService {
    static final int ERR_BAD_REQUEST = -1, ERR_NO_DEVICE = -2;
    private static final Map<String, JsonObject> devices = new HashMap<>();
    private static final Map<Integer, Set<String>> listened = new HashMap<>();

    /** {"msg":"getcfg","cfglist":[keys]}: the device's values of those keys as a JSON object. */
    static synchronized int get(int user, String devId, String json, int seq) {
        JsonObject cfgs = devices.get(devId), out = new JsonObject();
        try {
            for (JsonElement key : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("cfglist")) {
                if (cfgs != null && cfgs.has(key.getAsString())) {
                    out.add(key.getAsString(), cfgs.get(key.getAsString()));
                }
            }
        } catch (RuntimeException e) {
            FunSDK.post(user, 8800, ERR_BAD_REQUEST, devId, null, seq);
            return 0;
        }
        FunSDK.post(user, 8800, cfgs == null ? ERR_NO_DEVICE : 0, devId, cfgs == null ? null : bytes(out), seq);
        return 0;
    }

    /** {"msg":"setcfg","cfglist":{key:value}}: stores the values and pushes the listened ones. */
    static synchronized int set(int user, String devId, String json, int seq) {
        JsonObject cfgList;
        try {
            cfgList = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("cfglist");
            if (devId == null || cfgList == null) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            FunSDK.post(user, 8801, ERR_BAD_REQUEST, devId, null, seq);
            return 0;
        }
        JsonObject cfgs = devices.computeIfAbsent(devId, k -> new JsonObject());
        cfgList.entrySet().forEach(e -> cfgs.add(e.getKey(), e.getValue()));
        FunSDK.post(user, 8801, 0, devId, null, seq);
        listened.forEach((listener, keys) -> {
            JsonObject push = new JsonObject();
            cfgList.entrySet().stream().filter(e -> keys.contains(e.getKey())).forEach(e -> push.add(e.getKey(), e.getValue()));
            if (push.size() > 0) {
                FunSDK.post(listener, 8802, 0, devId, bytes(push), 0);
            }
        });
        return 0;
    }

    /** Adds or removes the user's listened keys, given as "a;b;". */
    static synchronized int listen(int user, String keys, boolean add, int seq) {
        Set<String> set = listened.computeIfAbsent(user, k -> new HashSet<>());
        for (String key : keys.split(";")) {
            if (!key.isEmpty()) {
                if (add) set.add(key); else set.remove(key);
            }
        }
        FunSDK.post(user, add ? 8803 : 8804, 0, keys, null, seq);
        return 0;
    }

    private static byte[] bytes(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
