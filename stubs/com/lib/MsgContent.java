/*
 * Stand-in for the FunSDK core's MsgContent (FunSDK is a native SDK that no registry serves):
 * the payload of an SDK result message. str names what the result is about (such as a devId),
 * pData carries the result bytes.
 */
package com.lib;

public class MsgContent {
    public int sender;
    public int seq;
    public String str;
    public byte[] pData;

    public MsgContent(String str, byte[] pData, int seq) {
        this.str = str;
        this.pData = pData;
        this.seq = seq;
    }
}
