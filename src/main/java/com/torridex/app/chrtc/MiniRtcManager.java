/*
 * Keeps one process-wide instance that creates the native client once and registers itself as the
 * receiver of that client's connection, data and object-id callbacks. initialize is synchronized
 * and returns early once it has succeeded. createSdk calls it before returning a fresh MiniNet2,
 * so the client exists before a caller's handle is used. Most callbacks only log. The two id
 * setters store the values the native side reports.
 */
package com.torridex.app.chrtc;

import android.util.Log;

import com.minirtc.sdk.base.IBigTranOver;
import com.minirtc.sdk.base.IClient;
import com.minirtc.sdk.base.MiniNet2;

public final class MiniRtcManager implements IClient, IBigTranOver {
    private static final String TAG = "MiniRtcManager";
    private static final MiniRtcManager INSTANCE = new MiniRtcManager();

    /**
     * Becomes true only after Jni_CreateClient returns without throwing. If construction or the
     * call throws, it stays false and a later initialize tries again.
     */
    private boolean initialized;
    private MiniNet2 sdk;
    private long objectId;
    private long bigObjectId;

    private MiniRtcManager() {
    }

    public static MiniRtcManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        try {
            sdk = new MiniNet2();
            int ret = sdk.Jni_CreateClient(this, 1);
            initialized = true;
            Log.d(TAG, "Jni_CreateClient ret=" + ret);
        } catch (Throwable e) {
            Log.e(TAG, "MiniRtc init failed", e);
        }
    }

    /**
     * Synchronized on the same monitor as initialize, so concurrent callers cannot create the
     * client twice.
     */
    public synchronized MiniNet2 createSdk() {
        initialize();
        return new MiniNet2();
    }

    @Override
    public void OnIncoming(long conid, String ucaddr) {
    }

    @Override
    public void OnNetData(long conid, String msgstr) {
        Log.d(TAG, "OnNetData conid=" + conid);
    }

    @Override
    public void OnBroadData(String ucaddr, String msgstr) {
    }

    @Override
    public void OnConnectFail(String ipprot) {
        Log.w(TAG, "OnConnectFail " + ipprot);
    }

    @Override
    public void OnConneced(long conid, String ipprot) {
        Log.d(TAG, "OnConneced conid=" + conid + " ipprot=" + ipprot);
    }

    @Override
    public void OnDiscon(long conid, String ipprot) {
        Log.d(TAG, "OnDiscon conid=" + conid + " ipprot=" + ipprot);
    }

    @Override
    public void OnReqTimeOut(int types, String reqid, String msgstr) {
        Log.w(TAG, "OnReqTimeOut req=" + types + " url=" + reqid + " method=" + msgstr);
    }

    @Override
    public void SetObjectId(long oid) {
        objectId = oid;
        Log.d(TAG, "SetObjectId " + objectId);
    }

    @Override
    public void SetBigObjectId(long oid) {
        bigObjectId = oid;
        Log.d(TAG, "SetBigObjectId " + bigObjectId);
    }

    @Override
    public void OnBigFileOver(long conid, long fid, String ucaddr, String filepath, String strext) {
    }
}
