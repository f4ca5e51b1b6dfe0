/*
 * Singleton that bridges FunSDK device shadow service calls to app listeners. Requests go out
 * through FunSDK under the sdkId obtained from GetId, with a shared timeout that defaults to 5000
 * ms. Each request returns true when FunSDK's return code is zero or more. Results arrive later in
 * OnFunSDKResult, which routes each message code to a dispatch method. That method calls every
 * registered listener, first with a typed callback and then with the raw onFunSDKResult. release
 * unregisters the id, drops all listeners and clears the singleton, so the next getInstance builds
 * a fresh manager.
 */
package com.manager.device.config.shadow;

import android.os.Message;

import com.basic.G;
import com.google.gson.Gson;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备影子控制管理器
 * 
 * 1.添加实时监听器--addDevShadowListener()注册监听器
 * 
 * 2.请求数据--getDevCfgsFromShadowService()
 * 
 * 3.修改控制数据--setDevOffLineCfgsToShadowService()
 * 
 * 4.取消监听器--removeDevShadowListener()
 *
 */
public class DevShadowManager implements IDevShadowManager,
		IFunSDKResult {

	/**
	 * FunSDK id for this callback receiver. It is set to 0 by release, so a second release skips
	 * UnRegUser.
	 */
	private int sdkId;
	/**
	 * Milliseconds passed to every FunSDK request. The default is 5 * 1000 = 5000.
	 */
	private int timeout;
	
	private static DevShadowManager instance;
	
	/**
	 * Keyed by listener hashCode. A concurrent map lets dispatch loops iterate while other threads
	 * add or remove listeners.
	 */
	private Map<Integer, OnDevShadowManagerListener> listeners;

	private DevShadowManager() {
		this.timeout = 5 * 1000;
		// Passes the current sdkId (still 0 here) and keeps the id that FunSDK hands back.
		this.sdkId = FunSDK.GetId(sdkId, this);
		listeners = new ConcurrentHashMap<Integer , OnDevShadowManagerListener>();
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	private void refreshSdkId() {
		this.sdkId = FunSDK.GetId(sdkId, this);
	}
	
	/**
	 * The device id comes from msgContent.str. The payload is converted with G.ToString, or null
	 * when pData is absent. msg.arg1 is forwarded as the result code.
	 */
	private void dispatchGetConfigResult(Message msg , MsgContent msgContent){
		String id = msgContent.str;
		if(listeners != null){
			for (Entry<Integer, OnDevShadowManagerListener> entry : listeners.entrySet()) {
				if(entry == null || entry.getValue() == null) {
					continue;
				}
				entry.getValue().onDevShadowConfigResult(id, msgContent.pData == null ? null : G.ToString(msgContent.pData), msg.arg1);
				entry.getValue().onFunSDKResult(msg, msgContent);
			}
		}
	}
	
	private void dispatchSetConfigResult(Message msg , MsgContent msgContent){
		String id = msgContent.str;
		if(listeners != null){
			for (Entry<Integer, OnDevShadowManagerListener> entry : listeners.entrySet()) {
				if(entry == null || entry.getValue() == null) {
					continue;
				}
				// Success is derived from the code. For example, arg1 = -1 reports false with code
				// -1, and arg1 = 0 reports true.
				entry.getValue().onSetDevShadowConfigResult(id, msg.arg1 >= 0, msg.arg1);
				entry.getValue().onFunSDKResult(msg, msgContent);
			}
		}
	}

	private void dispatchConfigResult(Message msg , MsgContent msgContent){
		String id = msgContent.str;
		if (listeners != null) {
			for (Entry<Integer, OnDevShadowManagerListener> entry : listeners.entrySet()) {
				if(entry == null || entry.getValue() == null) {
					continue;
				}
				entry.getValue().onDevShadowConfigResult(id, msgContent.pData == null ? null : G.ToString(msgContent.pData), msg.arg1);
				entry.getValue().onFunSDKResult(msg, msgContent);
			}
		}
	}
	
	private void dispatchLinkResult(Message msg , MsgContent msgContent){
		String id = msgContent.str;
		if (listeners != null) {
			for (Entry<Integer, OnDevShadowManagerListener> entry : listeners.entrySet()) {
				if(entry == null || entry.getValue() == null) {
					continue;
				}
				entry.getValue().onLinkShadow(id, msg.arg1);
				entry.getValue().onFunSDKResult(msg, msgContent);
			}
		}
	}
	
	private void dispatchUnLinkResult(Message msg , MsgContent msgContent){
		String id = msgContent.str;
		if (listeners != null) {
			for (Entry<Integer, OnDevShadowManagerListener> entry : listeners.entrySet()) {
				if(entry == null || entry.getValue() == null) {
					continue;
				}
				entry.getValue().onUnLinkShadow(id, msg.arg1);
				entry.getValue().onFunSDKResult(msg, msgContent);
			}
		}
	}

	/**
	 * Unlike the other dispatchers, this one passes no device id to the typed callback.
	 */
	private void dispatchLinkDisconnect(Message msg , MsgContent msgContent){
		if (listeners != null) {
			for (Entry<Integer, OnDevShadowManagerListener> entry : listeners.entrySet()) {
				if(entry == null || entry.getValue() == null) {
					continue;
				}
				entry.getValue().onLinkShadowDisconnect();
				entry.getValue().onFunSDKResult(msg, msgContent);
			}
		}
	}
	
	public static synchronized DevShadowManager getInstance() {
		if (instance == null) {
			instance = new DevShadowManager();
		}
		// Runs on every call, not only at creation, so each caller passes the current id back
		// through GetId.
		instance.refreshSdkId();
		return instance;
	}
	

	@Override
	public int OnFunSDKResult(Message msg, MsgContent msgContent) {
		// Codes not listed here are ignored. The method always returns 0.
		switch (msg.what) {
		case 8803: //连接影子服务
			dispatchLinkResult(msg, msgContent);
			break;
			
		case 8805: //连接断开
			dispatchLinkDisconnect(msg, msgContent);
			break;
			
		case 8800:
			dispatchGetConfigResult(msg, msgContent);
			break;
			
		case 8801: //把离线修改配置发到影子服务端
			dispatchSetConfigResult(msg, msgContent);
			break;

		case 8802:
			dispatchConfigResult(msg, msgContent);
			break;
			
		case 8804: 	//断开影子服务链接
			dispatchUnLinkResult(msg, msgContent);
			break;
		}
		return 0;
	}

	@Override
	public void addDevShadowListener(OnDevShadowManagerListener listener) {
		if (this.listeners != null && listener != null) {
			// Because the key is hashCode, adding the same listener twice keeps a single entry.
			// Removal looks it up by the same key.
			this.listeners.put(listener.hashCode(), listener);
		}
	}

	@Override
	public boolean getDevCfgsFromShadowService(String devId,
			String... keyNames) {
		// For example, ("d1", "A", "B") sends {"msg":"getcfg","cfglist":["A","B"]}, though key
		// order in the HashMap is not fixed.
		HashMap<String, Object> tmpMap = new HashMap<>();
		tmpMap.put("msg", "getcfg");
		tmpMap.put("cfglist", keyNames);
		
		int result = FunSDK.GetDevCfgsFromShadowService(sdkId,
				devId, new Gson().toJson(tmpMap), timeout, 0);
		
		return result >= 0;
	}

	@Override
	public void release() {
		if (sdkId != 0) {
			FunSDK.UnRegUser(sdkId);
			sdkId = 0;
		}
		if(listeners != null){
			listeners.clear();
			listeners = null;
		}
		// Clearing the singleton makes the next getInstance run the constructor again, with a new
		// listener map and id.
		instance = null;
	}

	@Override
	public void removeDevShadowListener(OnDevShadowManagerListener listener) {
		if (this.listeners != null && listener != null) {
			this.listeners.remove(listener.hashCode());
		}
	}

	@Override
	public boolean setDevOffLineCfgsToShadowService(String devId,
							 HashMap<String, Object> keyMap) {
		HashMap<String, Object> tmpMap = new HashMap<>();
		tmpMap.put("msg", "setcfg");
		// Gson nests keyMap as a JSON object under "cfglist", next to "msg":"setcfg".
		tmpMap.put("cfglist", keyMap);
		int result = FunSDK.SetDevOffLineCfgsToShadowService(sdkId,
				devId, new Gson().toJson(tmpMap), timeout, 0);
		return result >= 0;
	}
	
	@Override
	public boolean startRealTimeDataCallback(String... keyNames) {
		boolean isSuccess = false;
		if(keyNames == null) {
			return isSuccess;
		}
		// Names are joined with a trailing separator, so ("A", "B") becomes "A;B;". An empty array
		// sends "" and still calls FunSDK.
		StringBuilder tmpSb = new StringBuilder();
		for(String name : keyNames) {
			tmpSb.append(name);
			tmpSb.append(";");
		}
		int result = FunSDK.AddShadowServiceListener(sdkId, tmpSb.toString(), timeout, 0);
		isSuccess = result >= 0;
		return isSuccess;
	}
	
	@Override
	public boolean stopRealTimeDataCallback(String... keyNames) {
		boolean isSuccess = false;
		if(keyNames == null) {
			return isSuccess;
		}
		StringBuilder tmpSb = new StringBuilder();
		for(String name : keyNames) {
			tmpSb.append(name);
			tmpSb.append(";");
		}
		int result = FunSDK.RemoveShadowServiceListener(sdkId, tmpSb.toString(), timeout, 0);
		isSuccess = result >= 0;
		return isSuccess;
	}

}
