/*
 * Stand-in for the FunSDK core's SDBDeviceInfo struct (a device record): its MAC (serial) and
 * name as C-string bytes.
 */
package com.lib.sdk.struct;

public class SDBDeviceInfo {
    public byte[] st_0_Devmac = new byte[64];
    public byte[] st_1_Devname = new byte[128];
}
