/*
 * Singleton that keeps a WebSocket connection to the device state server open and turns its pushed
 * JSON into listener callbacks. The constructor builds an OkHttp client with logging and header
 * interceptors and registers itself with the shared XMWebSocketManager. State changes come back
 * through onWebSocketState: it runs a periodic heartbeat while connected and posts a delayed
 * reconnect after a drop or a reconnecting state. Incoming text goes to webSocketDataParse, which
 * emits sleep, function and error notifications per device serial. Outgoing subscribe and
 * unsubscribe requests are sent only while connected; otherwise they start a connect. release
 * stops both timers, releases the socket manager and clears the singleton.
 */
package com.manager.device.config.websocket;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.constant.DeviceConstant;
import com.lib.sdk.bean.StringUtils;
import com.manager.XMFunSDKManager;
import com.manager.db.DevDataCenter;
import com.manager.websocket.WebSocketInfo;
import com.manager.websocket.XMWebSocketManager;
import com.utils.LogUtils;
import com.utils.XUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class DevStateNotifyManager implements XMWebSocketManager.XMWebSocketListener {
    /**
     * Static and shared by the singleton. release sets it to null, after which every send and
     * connect method does nothing.
     */
    private static XMWebSocketManager webSocketManager;
    public static String DEV_STATE_NOTIFY_URL ="wss://state-ws.example/websocket/server";
    /**
     * Seconds. startReConnect multiplies it by 1000 for postDelayed, so 15 gives a 15000 ms delay.
     */
    private int reConnectPeriod =15;   //默认15秒重连
    /**
     * Set when state 3 arrives. It makes the next connected state call onReconnected instead of
     * onConnected, then resets.
     */
    private boolean reconnecting = false;
    private ContextHandler handler;
    /**
     * Heartbeat interval in seconds, converted to milliseconds in startHeartbeat.
     */
    private  int heartbeatPeriod = 15;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first calls
     * getInstance. Reconnect runnables therefore run on that thread. The context is held only
     * weakly.
     */
    private static class ContextHandler extends Handler {
        WeakReference<Context> contextRef;
        ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }
    }
    private Timer heartbeatTimer;
    /**
     * Flags per identifier: true after addDelIdentify, false after removeDelIdentify. Entries are
     * overwritten, never deleted.
     */
    private HashMap<String,Boolean> delIdentifies =new HashMap<>();
    private HashMap<String,Boolean> delGroupIdentifies =new HashMap<>();
    /**
     * Keyed by listener hashCode. It is null after release, which is why every loop checks it
     * first.
     */
    private ConcurrentHashMap<Integer,OnDevStateNotifyListener> listeners =new ConcurrentHashMap<>();
    private static DevStateNotifyManager instance;

    private  DevStateNotifyManager(Application application){
        // The token is read once here. Every later request reuses this value, with an empty header
        // when it is empty.
        String token= DevDataCenter.getInstance().getAccessToken();
        if(StringUtils.isStringNULL(token)){
            LogUtils.debugInfo("loginToken","loginToken null");
        }

        String appId = XUtils.getPushToken(application);

        //添加拦截器 log
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        //添加拦截器 请求头
        Interceptor headerInterceptor = chain -> {
            Request request = chain.request();
            // Every request made by this client gets these headers. Content-Type, appId, appKey,
            // Authorization and language are set before the request proceeds.
            request = request.newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("appId", appId)
                    .addHeader("appKey", XMFunSDKManager.getInstance().getAppKey())
                    .addHeader("Authorization", TextUtils.isEmpty(token)?"":token)
                    .addHeader("Accept-Language", XUtils.getIoTLanguage())
                    .method(request.method(), request.body())
                    .build();
            return chain.proceed(request);
        };

        // Application interceptors run in the order added. The logging interceptor sees the
        // request before the header interceptor adds its headers, so logged requests lack them.
        OkHttpClient client =  new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(headerInterceptor)
                .build();
        // The socket manager is shared through its own getInstance. Registering this object routes
        // all state and message events into onWebSocketState.
        webSocketManager=XMWebSocketManager.getInstance(application.getApplicationContext());
        webSocketManager.setPrintLog(true);
        webSocketManager.setClient(client);
        webSocketManager.addXMWebSocketListener(this);
        handler = new ContextHandler(application.getApplicationContext());
    }

    /**
     * The application is used only on the first call. Later calls return the existing instance
     * even when given a different one.
     */
    public static synchronized DevStateNotifyManager getInstance(Application application){
        if(instance==null){
           instance= new DevStateNotifyManager(application);
        }
        return instance;
    }


    /**
     * 添加监听
     * @param listener
     */
    public void addNotifyListener(OnDevStateNotifyListener listener){
        if(null==listener){
            return;
        }
        // A listener whose hashCode is already a key is not added again, and the first registered
        // object stays.
        if(listeners!=null&&!listeners.containsKey(listener.hashCode())){
            listeners.put(listener.hashCode(),listener);
        }
        
    }

    /**
     * 移除监听
     * @param listener
     */
    public void removeNotifyListener(OnDevStateNotifyListener listener){
        if(listeners!=null&&null!=listener&&listeners.containsKey(listener.hashCode())){
            listeners.remove(listener.hashCode());
        }
    }
    @Override
    public void onWebSocketState(WebSocketInfo info) {
        LogUtils.debugInfo("onsocket", "currentThread " + Thread.currentThread().getName());
        // Events arriving after release are ignored, because release clears the instance.
        if(instance==null){
            return;
        }
        instance.webSocketInfo=info;
        // In state 1 the heartbeat is restarted from scratch and pending reconnects are cancelled
        // before listeners are told. A reconnect runnable posted earlier therefore cannot fire on
        // a live connection.
        if(info.getState()== 1){
            LogUtils.debugInfo("[APP_WEB_SOCKET]->","WebSocket 已经连接");
            stopHeartbeat();
            closeReConnect();
            startHeartbeat();
            if(reconnecting){
                reconnecting =false;
                if(listeners!=null){
                    for (Integer id :listeners.keySet()) {
                        OnDevStateNotifyListener listener =listeners.get(id);
                        if(listener!=null){
                            listener.onReconnected();
                        }
                    }
                }
            }else{
                if(listeners!=null){
                    for (Integer id :listeners.keySet()) {
                        OnDevStateNotifyListener listener =listeners.get(id);
                        if(listener!=null){
                            listener.onConnected();
                        }
                    }
                }
            }

        }else if(info.getState()== 0){
            // State 0 stops the heartbeat and posts one reconnect attempt after reConnectPeriod
            // seconds, then calls onDisconnected on each listener.
            LogUtils.debugInfo("[APP_WEB_SOCKET]->","WebSocket 已经断开");
            stopHeartbeat();
            startReConnect();
            if(listeners!=null){
                for (Integer id :listeners.keySet()) {
                    OnDevStateNotifyListener listener =listeners.get(id);
                    if(listener!=null){
                        listener.onDisconnected();
                    }
                }
            }
        }else if(info.getState()== 4){
            // State 4 carries the received text in getStrMsg, which is parsed into device
            // notifications.
            LogUtils.debugInfo("[APP_WEB_SOCKET]->",info.getStrMsg());
            webSocketDataParse(info.getStrMsg());
        }else if(info.getState()==3){
            // State 3 stops the heartbeat and sets reconnecting, so the next state 1 reports
            // onReconnected. Listeners hear onReconnecting before the delayed reconnect is posted.
            stopHeartbeat();
            reconnecting =true;
            if(listeners!=null){
                for (Integer id :listeners.keySet()) {
                    OnDevStateNotifyListener listener =listeners.get(id);
                    if(listener!=null){
                        listener.onReconnecting();
                    }
                }
            }
            startReConnect();
        }
    }

    /**
     * 是否连接websocket
     */
    public boolean webSocketIsConnect(){
        // Null until the first state event arrives, so this reports false before any connection
        // attempt.
        if(webSocketInfo==null){
            return false;
        }
        return webSocketInfo.isConnect();
    }

    /**
     * Trace: {"sn":"S1","props":[{"propCode":"P","propValue":1}]} finds the first DevFunStatus
     * whose event id matches "P". Type 0 calls onDevSleepState("S1", 1, whole object); type 1
     * calls onDevFunState("S1", "P", 1, whole object). Invalid JSON, non-objects and empty objects
     * return silently.
     */
    public void webSocketDataParse(String messageContent){
        if(messageContent==null){
            return;
        }
        Object parsed;
        try {
            parsed=JSON.parse(messageContent);
        }catch (JSONException e){
            return;
        }
        // Text that is not a JSON object, such as a JSON array, carries no states.
        if(!(parsed instanceof JSONObject)){
            return;
        }
        JSONObject jsonObject= (JSONObject) parsed;
        if(jsonObject.isEmpty()){
            return;
        }
        String sn=null;
        // sn stays null when missing or not a string, and callbacks still receive that null.
        if(jsonObject.containsKey("sn")&&(jsonObject.get("sn") instanceof String)){
            sn= (String) jsonObject.get("sn");
        }

        // Only a "props" array is processed. An empty array returns early, and other top-level
        // keys are ignored.
        if(jsonObject.containsKey("props")&&(jsonObject.get("props") instanceof JSONArray)){
            JSONArray props= (JSONArray) jsonObject.get("props");
            if(props.isEmpty()){
                return;
            }
            for(int i=0;i<props.size();i++){
                // 处理功能
                JSONObject object =(JSONObject) props.get(i);
                String propCode=null;
                if(object.containsKey("propCode")&&(object.get("propCode") instanceof String)){
                    propCode= (String) object.get("propCode");
                }
                Object propValue=null;
                if(object.containsKey("propValue")){
                    propValue= object.get("propValue");
                }

                // An "events" array is reported as an error state only when propCode is a string.
                // This happens before the status match, so one prop can raise both an error and a
                // sleep or function callback.
                if(object.containsKey("events")&&(object.get("events") instanceof JSONArray)){ // 错误码
                    JSONArray errorProps= (JSONArray) object.get("events");
                    if(propCode!=null){
                        notifyDevErrorState(sn,propCode,errorProps,jsonObject);
                    }
                }

                if(propCode!=null){
                    // Stops at the first matching status. Types other than 0 and 1, and a null
                    // propValue, produce no callback.
                    for(DeviceConstant.DevStateConstant.DevFunStatus funStatus: DeviceConstant.DevStateConstant.DevFunStatus.values()){
                        if(StringUtils.contrast(funStatus.getEventId(),propCode)){
                            switch (funStatus.getType()) {
                                case 0:
                                if(propValue!=null){
                                    notifyDevSleepState(sn,propValue,jsonObject);
                                }
                                break;
                                case 1:
                                if(propValue!=null){
                                    notifyDevFunState(sn,propCode,propValue,jsonObject);
                                }
                                break;
                            }
                            break;
                        }
                    }
                }

            }
        }
    }

    public void connectWebSocket(){
        if(webSocketManager!=null){
            webSocketManager.connectWebSocket(DEV_STATE_NOTIFY_URL);
        }
    }

    public void sendWebSocketData(String command,Object data){
        if(webSocketManager!=null){
            // When disconnected, the call starts a connect and the data is dropped, not queued.
            // Callers must send again after onConnected.
            if(!webSocketManager.isWebSocketConnected()){
                LogUtils.debugInfo("[APP_WEB_SOCKET]->","connectWebSocket");
                connectWebSocket();
                return;
            }

            // Every outgoing message has the form {"command": command, "data": data}.
            JSONObject json=new JSONObject();
            json.put("command",command);
            json.put("data",data);
            String content=json.toJSONString();
            LogUtils.debugInfo("[APP_WEB_SOCKET]->","sendWebSocketData"+content);
            webSocketManager.sendData(content);
        }
    }
    private WebSocketInfo webSocketInfo;






    /**
     * The topic list is the serials plus the group and exclusion identifiers when non-empty.
     * Unlike subscribeByGroup, it is sent even when the list ends up empty.
     */
    public void unSubscribe(List<String> sns,String sourceGroupId,String excludeBy){
        if(webSocketManager!=null){
            if(!webSocketManager.isWebSocketConnected()){
                connectWebSocket();
                return;
            }
            List<String> subscribeSns=new ArrayList<>();
            subscribeSns.addAll(sns);
            if(!TextUtils.isEmpty(sourceGroupId)){
                subscribeSns.add(sourceGroupId);
            }
            if(!TextUtils.isEmpty(excludeBy)){
                subscribeSns.add(excludeBy);
            }
            JSONObject json=new JSONObject();
            json.put("topic",subscribeSns.toArray());
            sendWebSocketData("unsubscribe",json);
        }
    }

    /**
     * 订阅设备 sns 及分组标识
     * @param sns
     */
    public void subscribeByGroup(List<String> sns, String sourceGroupId, String excludeBy){
        if(webSocketManager!=null){
            if(!webSocketManager.isWebSocketConnected()){
                connectWebSocket();
                return;
            }
            List<String> subscribeSns=new ArrayList<>();
            subscribeSns.addAll(sns);
            //添加分组
            if(!TextUtils.isEmpty(sourceGroupId)){
                subscribeSns.add(sourceGroupId);
            }
            if(!TextUtils.isEmpty(excludeBy)){
                subscribeSns.add(excludeBy);
            }
            // A subscribe with no topics is not sent.
            if(!subscribeSns.isEmpty()){
                JSONObject json=new JSONObject();
                json.put("topic",subscribeSns.toArray());
                sendWebSocketData("subscribe",json);
            }
        }
    }




    /**
     * Each call posts one more delayed runnable, so repeated drops can queue several. When the
     * runnable fires it checks the connection again and connects only if still down.
     */
    public synchronized void startReConnect(){
        if(null==handler){
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(webSocketManager!=null){
                    LogUtils.debugInfo("[APP_WEB_SOCKET]->","开始重连");
                    if(!webSocketManager.isWebSocketConnected()){
                        webSocketManager.connectWebSocket(DEV_STATE_NOTIFY_URL);
                    }
                }
            }
        }, reConnectPeriod *1000);
    }

    public synchronized void closeReConnect(){
        if(null==handler){
            return;
        }
        // A null token removes every pending callback and message on this handler, cancelling all
        // queued reconnects.
        handler.removeCallbacksAndMessages(null);
        LogUtils.debugInfo("[APP_WEB_SOCKET]->","关闭重连");
    }


    /**
     * Closes the socket and heartbeat but leaves any reconnect runnables already posted in place.
     */
    public void closeCurrentConnect(){
        if(webSocketManager!=null){
            webSocketManager.closeWebSocket();
        }
        stopHeartbeat();
    }


    /**
     * Timers are stopped before the socket manager is released and nulled. The listener map and
     * handler are nulled too, so later calls to most methods return early.
     */
    public void release(){
        stopHeartbeat();
        closeReConnect();
        if (webSocketManager!=null){
            webSocketManager.release();
            webSocketManager =null;
        }
        if(null!=listeners){
            listeners.clear();
            listeners=null;
        }
        instance=null;
        handler=null;
    }



    /**
     * Sleep states carry no prop code. Each listener gets the raw value and the whole message
     * object.
     */
    private void notifyDevSleepState(String sn,Object state,JSONObject data){
        if(listeners!=null){
            for (Integer id :listeners.keySet()) {
                OnDevStateNotifyListener listener =listeners.get(id);
                if(listener!=null){
                    listener.onDevSleepState(sn,state, data);
                }
            }
        }
    }

    private void notifyDevFunState(String sn,String funCode,Object state,JSONObject data){
        if(listeners!=null){
            for (Integer id :listeners.keySet()) {
                OnDevStateNotifyListener listener =listeners.get(id);
                if(listener!=null){
                    listener.onDevFunState(sn,funCode,state, data);
                }
            }
        }
    }

    private void notifyDevErrorState(String sn,String funCode,Object state,JSONObject data){
        if(listeners!=null){
            for (Integer id :listeners.keySet()) {
                OnDevStateNotifyListener listener =listeners.get(id);
                if(listener!=null){
                    listener.onDevErrorState(sn,funCode,state, data);
                }
            }
        }
    }

    /**
     * A null map is tolerated, although both maps are created with the object.
     */
    public void addDelIdentify(String identify){
        if(delIdentifies!=null){
            delIdentifies.put(identify,true);
        }
    }

    public void addDelGroupIdenify(String groupIdenify){
        if(delGroupIdentifies!=null){
            delGroupIdentifies.put(groupIdenify,true);
        }
    }

    public void removeDelIdentify(String identify){
        if(delIdentifies!=null){
            delIdentifies.put(identify,false);
        }
    }

    public void removeDelGroupIdenify(String groupIdenify){
        if(delGroupIdentifies!=null){
            delGroupIdentifies.put(groupIdenify,false);
        }
    }

    /**
     * 修改 ws 重连周期
     * @param reConnectPeriod
     */
    public void setReConnectPeriod(int reConnectPeriod){
        this.reConnectPeriod =reConnectPeriod;
    }
    /**
     * A new timer is created only when none exists. Its first tick comes after one period and
     * repeats every period, for example every 15000 ms for 15 s. Each tick runs on the Timer's own
     * thread and either reconnects or sends the text "AndroidHeart".
     */
    private synchronized void startHeartbeat(){
        if(heartbeatTimer==null){
            heartbeatTimer =new Timer();
            int period =heartbeatPeriod *1000;
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(webSocketManager!=null){
                        LogUtils.debugInfo("[APP_WEB_SOCKET]->","开始保活");
                        if(!webSocketManager.isWebSocketConnected()){
                            connectWebSocket();
                        }else{
                            webSocketManager.sendData("AndroidHeart");
                        }
                    }
                }
            },period,period);
        }
    }
    private synchronized void stopHeartbeat(){
        if(heartbeatTimer!=null){
            LogUtils.debugInfo("[APP_WEB_SOCKET]->","关闭保活");
            // A cancelled Timer cannot be reused, so the field is cleared and the next
            // startHeartbeat builds a new one.
            heartbeatTimer.cancel();
            heartbeatTimer=null;
        }
    }



    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    public interface OnDevStateNotifyListener{
        default void onDevErrorState(String sn, String propCode, Object state, JSONObject data){}
        default void onDevSleepState(String sn,Object state,JSONObject data){}
        default void onDevFunState(String sn, String propCode,Object state,JSONObject data){}
        default void onConnected(){}
        default void onReconnecting(){}
        default void onReconnected(){}
        default void onDisconnected(){}
    }
}
