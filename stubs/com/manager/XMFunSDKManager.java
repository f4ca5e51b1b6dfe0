/*
 * Stand-in for the FunSDK library's XMFunSDKManager: holds the app key that the app gives at SDK
 * start (never null; empty until set).
 */
package com.manager;

public class XMFunSDKManager {
    private static final XMFunSDKManager instance = new XMFunSDKManager();
    private String appKey = "";

    public static XMFunSDKManager getInstance() {
        return instance;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey == null ? "" : appKey;
    }
}
