/*
 * Contract of the device shadow manager: listeners receive results, configs are read or set
 * offline by device id, real-time callbacks start or stop by key, and release ends it.
 */
package com.manager.device.config.shadow;

import java.util.HashMap;

/**
 * 设备影子控制管理器接口
 */
public interface IDevShadowManager {
	void addDevShadowListener(OnDevShadowManagerListener listener);

	void removeDevShadowListener(OnDevShadowManagerListener listener);

	boolean getDevCfgsFromShadowService(String devId, String... keyNames);

	boolean setDevOffLineCfgsToShadowService(String devId, HashMap<String, Object> keyMap);

	boolean startRealTimeDataCallback(String... keyNames);

	boolean stopRealTimeDataCallback(String... keyNames);

	void release();
}
