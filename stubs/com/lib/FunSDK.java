/*
 * Stand-in for the FunSDK core (a native SDK that no registry serves): result receivers by id,
 * texts by key, a local store of device credentials, and the cloud shadow service.
 */
package com.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class FunSDK {
    private static final Map<Integer, IFunSDKResult> receivers = new HashMap<>();
    private static final Map<String, String[]> localUsers = new HashMap<>();
    private static int nextId = 1;

    /** Registers the receiver and hands back its id; an id already registered is kept. */
    public static synchronized int GetId(int id, IFunSDKResult receiver) {
        if (id != 0 && receivers.get(id) == receiver) {
            return id;
        }
        int newId = nextId++;
        receivers.put(newId, receiver);
        return newId;
    }

    public static synchronized void UnRegUser(int id) {
        receivers.remove(id);
    }

    /** The text for a key; this stand-in has no language tables, so the key is the text. */
    public static String TS(String key) {
        return key;
    }

    public static synchronized String DevGetLocalUserName(String devMac) {
        String[] user = localUsers.get(devMac);
        return user == null ? "" : user[0];
    }

    public static synchronized void DevSetLocalPwd(String devMac, String pwd, String user) {
        localUsers.put(devMac, new String[]{user, pwd});
    }

    /** Shadow service (see ShadowService): answers 8800 with the asked configs. */
    public static int GetDevCfgsFromShadowService(int user, String devId, String json, int timeout, int seq) {
        return ShadowService.get(user, devId, json, seq);
    }

    /** Shadow service: stores the offline configs, answers 8801. */
    public static int SetDevOffLineCfgsToShadowService(int user, String devId, String json, int timeout, int seq) {
        return ShadowService.set(user, devId, json, seq);
    }

    /** Shadow service: pushes later sets of these keys ("a;b;") as 8802; answers 8803. */
    public static int AddShadowServiceListener(int user, String keys, int timeout, int seq) {
        return ShadowService.listen(user, keys, true, seq);
    }

    /** Shadow service: stops those pushes; answers 8804. */
    public static int RemoveShadowServiceListener(int user, String keys, int timeout, int seq) {
        return ShadowService.listen(user, keys, false, seq);
    }

    /** Delivers a result to the receiver with the id on the main looper, as the SDK does. */
    static void post(int id, int what, int result, String str, byte[] data, int seq) {
        new Handler(Looper.getMainLooper()).post(() -> {
            IFunSDKResult receiver;
            synchronized (FunSDK.class) {
                receiver = receivers.get(id);
            }
            if (receiver != null) {
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = result;
                receiver.OnFunSDKResult(msg, new MsgContent(str, data, seq));
            }
        });
    }
}
