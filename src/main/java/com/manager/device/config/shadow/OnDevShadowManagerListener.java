package com.manager.device.config.shadow;

import android.os.Message;

import com.lib.MsgContent;

/**
 * 设备影子结果监听器; errorId is the SDK result (0 or more for success)
 */
public interface OnDevShadowManagerListener {
	/** Configs from a get (8800) or a real-time push (8802), as JSON. */
	void onDevShadowConfigResult(String devId, String result, int errorId);

	void onSetDevShadowConfigResult(String devId, boolean isSuccess, int errorId);

	void onLinkShadow(String devId, int result);

	void onUnLinkShadow(String devId, int result);

	void onLinkShadowDisconnect();

	void onFunSDKResult(Message msg, MsgContent msgContent);
}
