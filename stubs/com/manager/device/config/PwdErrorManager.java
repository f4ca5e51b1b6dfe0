/*
 * Stand-in for the FunSDK library's PwdErrorManager: the callback that sends a message again
 * once the device password has been entered.
 */
package com.manager.device.config;

public class PwdErrorManager {
    public interface OnRepeatSendMsgListener {
        void onSendMsg(int msgId);
    }
}
