/*
 * Stand-in for the FunSDK library's DevDataCenter: holds the account's access token (null until
 * logged in).
 */
package com.manager.db;

public class DevDataCenter {
    private static final DevDataCenter instance = new DevDataCenter();
    private String accessToken;

    public static DevDataCenter getInstance() {
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
