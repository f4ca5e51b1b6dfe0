/*
 * Stand-in for the MiniRtc SDK's IClient (a native SDK that no registry serves): the client
 * callbacks that MiniNet2.Jni_CreateClient registers.
 */
package com.minirtc.sdk.base;

public interface IClient {
    void OnIncoming(long conid, String ucaddr);

    void OnNetData(long conid, String msgstr);

    void OnBroadData(String ucaddr, String msgstr);

    void OnConnectFail(String ipprot);

    void OnConneced(long conid, String ipprot);

    void OnDiscon(long conid, String ipprot);

    void OnReqTimeOut(int types, String reqid, String msgstr);

    void SetObjectId(long oid);
}
