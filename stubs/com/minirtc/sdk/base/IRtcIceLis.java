/*
 * Stand-in for the MiniRtc SDK's IRtcIceLis (a native SDK that no registry serves): the
 * listener of an opened device RTC stream, given to MiniNet2.Jni_OpenDevRtcVideo.
 */
package com.minirtc.sdk.base;

public interface IRtcIceLis {
    void OnIceStatus(String key, int staus);

    int OnPreDeFrame(String key, int type, byte[] data, int w, int h);

    void OnFrameData(String key, int w, int h, int dataw, byte[] py, int plens,
            byte[] pu, int ulens, byte[] pv, int vlens);
}
