/*
 * Stand-in for the MiniRtc SDK's IBigTranOver (a native SDK that no registry serves): the
 * large-transfer callbacks of a client.
 */
package com.minirtc.sdk.base;

public interface IBigTranOver {
    void SetBigObjectId(long oid);

    void OnBigFileOver(long conid, long fid, String ucaddr, String filepath, String strext);
}
