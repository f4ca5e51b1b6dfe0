/*
 * Stand-in for the FunSDK core's result receiver: the SDK calls OnFunSDKResult on the main looper.
 */
package com.lib;

import android.os.Message;

public interface IFunSDKResult {
    int OnFunSDKResult(Message msg, MsgContent msgContent);
}
