/*
 * Shows a device video feed inside a Flutter platform view, picking one back end from the
 * image_device_type argument: 4 logs in and plays through FunSDK, 3 starts the CH controller, 2
 * starts the YL controller, and anything else shows a text placeholder. Everything is drawn in one
 * black FrameLayout returned by getView. The action channel sends button and joystick events,
 * tagged with the view id, to Dart. The microphone channel receives setMicrophoneEnabled and
 * routes it to the active back end. For FunSDK, YUV frames are converted to ARGB and painted by a
 * custom view, and dispose releases talk, player and controllers.
 */
package com.torridex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torridex.app.chrtc.RcChVideoController;
import com.torridex.app.chrtc.VideoSurface;
import com.lib.MsgContent;
import com.manager.device.DeviceManager;
import com.manager.device.media.MediaManager;
import com.manager.device.media.TalkManager;
import com.manager.device.media.attribute.PlayerAttribute;
import com.manager.device.media.monitor.MonitorManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.SurfaceViewRenderer;

/**
 * Holds the single root view and the handles for whichever back end was started. Only one of
 * chController, ylController or the FunSDK fields is set for an instance, because the constructor
 * takes exactly one start branch.
 */
public class RcDriveVideoView implements PlatformView {
    private static final String TAG = "RcDriveVideoView";
    /**
     * Channel names are fixed, so every instance built on the same messenger shares them. Dart
     * tells views apart on the action channel by the viewId key that sendNativeAction adds.
     */
    private static final String ACTION_CHANNEL = "rc_drive_video_view/actions";
    private static final String MICROPHONE_CHANNEL = "rc_drive_microphone";
    /** The newest view: its handler is the one on the shared microphone channel. */
    private static RcDriveVideoView microphoneOwner;

    private final FrameLayout rootView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final int viewId;
    private final MethodChannel actionChannel;
    private final MethodChannel microphoneChannel;
    private final String vehicleName;
    private final String venueName;
    /**
     * Set by addFunSdkControls and read by bringFunSdkControlsToFront. It stays null when that
     * overlay is never built, and that method checks for this.
     */
    private FrameLayout funSdkControlsOverlay;
    /**
     * Created only after a FunSDK login succeeds. The YUV listener checks it for null before
     * handing frames over.
     */
    private FunSdkYuvView funSdkYuvView;
    private RcChVideoController chController;
    private RcYlVideoController ylController;
    /**
     * Non-null only once a FunSDK player was created. The microphone handler uses it as the sign
     * that FunSDK talk can be offered, and dispose nulls it after destroying the player.
     */
    private MonitorManager funSdkMonitor;
    private TalkManager funSdkTalkManager;
    /**
     * Holds an empty string rather than null, so isEmpty checks need no null test. It is non-empty
     * only when startFunSdk received a serial.
     */
    private String funSdkDeviceId = "";
    /** Set by dispose, so a login answered later starts no player. */
    private boolean disposed;

    public RcDriveVideoView(
            Context context,
            Map<String, Object> args,
            BinaryMessenger messenger,
            int id
    ) {
        // The black background and clipping keep the video and any overlays inside the area
        // Flutter gives the platform view.
        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(Color.BLACK);
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);
        viewId = id;
        actionChannel = new MethodChannel(messenger, ACTION_CHANNEL);
        microphoneChannel = new MethodChannel(messenger, MICROPHONE_CHANNEL);
        microphoneOwner = this;
        // The handler is set before any back end starts, so a call can arrive before ylController
        // or funSdkMonitor exist. Such a call falls through to the UNSUPPORTED_MIC error.
        microphoneChannel.setMethodCallHandler((call, result) -> {
            if (!"setMicrophoneEnabled".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // A missing enabled argument gives null, which counts as false, so such a call turns
            // the microphone off.
            Boolean enabledValue = call.argument("enabled");
            boolean enabled = Boolean.TRUE.equals(enabledValue);
            // YL takes priority over FunSDK. Turning talk on fails with MIC_NOT_READY when
            // setTalkEnabled reports false. Turning it off always answers success with whatever
            // setTalkEnabled returned.
            if (ylController != null) {
                boolean ok = ylController.setTalkEnabled(enabled);
                if (enabled && !ok) {
                    result.error("MIC_NOT_READY", "YL 对讲尚未连接", null);
                    return;
                }
                result.success(ok);
                return;
            }
            // FunSDK talk needs both a created player and a device id. In this branch enabling
            // answers true and disabling answers false, because that is what setFunSdkTalkEnabled
            // returns.
            if (funSdkMonitor != null && !funSdkDeviceId.isEmpty()) {
                result.success(setFunSdkTalkEnabled(enabled));
                return;
            }
            result.error("UNSUPPORTED_MIC", "当前 Android 图传暂不支持原生对讲", null);
        });
        // Both names are stored for the title text built by the FunSDK control layouts.
        vehicleName = stringParam(args, "vehicle_name", "");
        venueName = stringParam(args, "venue_name", "");

        // The type may arrive as a number or as a numeric string. Anything unparsable falls back
        // to 0, which reaches the placeholder branch.
        int imageDeviceType = intParam(args, "image_device_type", 0);
        String imageSerial = stringParam(args, "image_device_serial", "");
        String fallbackSerial = stringParam(args, "serial_number", "");
        // The image device serial wins when it is non-empty. For example, image_device_serial ""
        // with serial_number "X1" gives "X1". If both are empty the result is "", which each start
        // method turns into a centered error message.
        String serialNumber = imageSerial.isEmpty() ? fallbackSerial : imageSerial;
        Log.d(TAG, "create imageDeviceType=" + imageDeviceType
                + " imageSerial=" + imageSerial
                + " fallbackSerial=" + fallbackSerial
                + " finalSerial=" + serialNumber
                + " params=" + args);

        // Exactly one branch runs, so an instance drives a single back end for its whole life.
        if (imageDeviceType == 4) {
            startFunSdk(context, serialNumber);
        } else if (imageDeviceType == 3) {
            startCh(context, serialNumber);
        } else if (imageDeviceType == 2) {
            startYl(context, serialNumber);
        } else {
            showPlaceholder(context, args, "原生图传", "未知图传类型: " + imageDeviceType);
        }
    }

    /**
     * Shows a loading message, stores the serial and starts an asynchronous login. The player is
     * built only from the login success callback, so nothing plays before then.
     */
    private void startFunSdk(Context context, String serialNumber) {
        Log.d(TAG, "startFunSdk serial=" + serialNumber);
        // An empty serial stops here with an error message and leaves funSdkDeviceId empty, so the
        // microphone handler never offers FunSDK talk.
        if (serialNumber == null || serialNumber.isEmpty()) {
            showCenteredMessage(context, "FunSDK设备序列号为空", "");
            return;
        }
        showCenteredMessage(context, "FunSDK 视频加载中", serialNumber);
        // The id is stored before login, but talk also needs funSdkMonitor, which appears only
        // after login succeeds.
        funSdkDeviceId = serialNumber;
        DeviceManager.getInstance().loginDev(serialNumber, new DeviceManager.OnDevManagerListener() {
            @Override
            public void onSuccess(String devId, int operationType, Object result) {
                Log.d(TAG, "FunSDK login success devId=" + devId + " operationType=" + operationType + " result=" + result);
                // Posting runs the view changes on the view's UI thread, whatever thread the SDK
                // callback uses. removeAllViews drops the loading message before the video views
                // are added.
                uiHandler.post(() -> {
                    if (disposed) {
                        return;
                    }
                    rootView.removeAllViews();
                    // The player is built for the devId reported by the callback, not for the
                    // stored serial.
                    startFunSdkYuvMonitor(context, devId);
                });
            }

            @Override
            public void onFailed(String devId, int operationType, String jsonName, int result) {
                Log.e(TAG, "FunSDK login failed devId=" + devId + " msgId=" + operationType + " jsonName=" + jsonName + " errorId=" + result);
                // On failure the loading text is replaced by the error code, and a toast is also
                // shown.
                uiHandler.post(() -> {
                    showCenteredMessage(context, "FunSDK视频加载失败", "错误码: " + result);
                    Toast.makeText(context, "视频加载失败" + result, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The talk manager is created lazily on the first enable, set to channel 0, and kept
     * afterwards so later enables reuse it. Enabling answers true at once, and the real start
     * outcome reaches only the log through onStartTalkResult. Disabling stops talk if a manager
     * exists and always answers false. The caller must ensure funSdkMonitor is non-null, which the
     * microphone handler checks.
     */
    private boolean setFunSdkTalkEnabled(boolean enabled) {
        if (enabled) {
            if (funSdkTalkManager == null) {
                funSdkTalkManager = new TalkManager(rootView.getContext(), funSdkDeviceId, new TalkManager.OnTalkListener() {
                    @Override
                    public void onStartTalkResult(int result) {
                        Log.d(TAG, "FunSDK start talk result=" + result);
                    }

                    @Override
                    public void onStopTalkResult(int result) {
                        Log.d(TAG, "FunSDK stop talk result=" + result);
                    }

                    @Override
                    public void onVoiceOperateResult(int operation, int result) {
                        Log.d(TAG, "FunSDK voice operation=" + operation + " result=" + result);
                    }

                    @Override
                    public void onTalkDisconnect() {
                        Log.w(TAG, "FunSDK talk disconnected");
                    }
                });
                funSdkTalkManager.setChnId(0);
            }
            // Runs on every enable, before talk starts, including repeated enables while talk is
            // already on.
            funSdkMonitor.closeVoiceBySound();
            funSdkTalkManager.startTalkByDoubleDirection(true);
            return true;
        }
        if (funSdkTalkManager != null) {
            funSdkTalkManager.stopTalkByDoubleDirection();
        }
        return false;
    }

    /**
     * Adds the full-size frame view first and the player host second, so the host sits later in
     * child order but is invisible. The player is created on the hidden host, and its YUV listener
     * is attached before startMonitor. The picture on screen therefore comes only from frames
     * passed to onResultYUVData and redrawn by funSdkYuvView.
     */
    private void startFunSdkYuvMonitor(Context context, String devId) {
        funSdkYuvView = new FunSdkYuvView(context);
        rootView.addView(
                funSdkYuvView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // The SDK player needs a host view; frames are drawn by funSdkYuvView instead.
        FrameLayout hiddenPlayerHost = new FrameLayout(context);
        // The host is invisible, not clickable and excluded from accessibility, so it neither
        // shows nor gets announced.
        hiddenPlayerHost.setVisibility(View.INVISIBLE);
        hiddenPlayerHost.setClickable(false);
        hiddenPlayerHost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A 1x1 px size at the bottom-end corner keeps the host out of the way while still giving
        // it a real size.
        rootView.addView(
                hiddenPlayerHost,
                new FrameLayout.LayoutParams(
                        1,
                        1,
                        Gravity.BOTTOM | Gravity.END
                )
        );
        funSdkMonitor = DeviceManager.getInstance().createMonitorPlayer(hiddenPlayerHost, devId);
        funSdkMonitor.setPlayMode(1);
        funSdkMonitor.setOnMediaManagerListener(new MediaManager.OnMediaManagerYUVListener() {
            // This flag belongs to the listener instance, so only the first frame's size is
            // logged.
            private boolean loggedFirstFrame = false;

            @Override
            public void onResultYUVData(PlayerAttribute attr, int width, int height, byte[] data) {
                if (!loggedFirstFrame) {
                    loggedFirstFrame = true;
                    // data may be null here, so the log reports 0 bytes in that case. updateFrame
                    // rejects null data on its own.
                    Log.d(TAG, "FunSDK first YUV frame width=" + width + " height=" + height + " bytes=" + (data == null ? 0 : data.length));
                }
                // Size, length and rate checks all happen inside updateFrame, so every callback is
                // simply forwarded.
                if (funSdkYuvView != null) {
                    funSdkYuvView.updateFrame(width, height, data);
                }
            }

            @Override
            public void onMediaPlayState(PlayerAttribute attributes, int playState) {
                Log.d(TAG, "FunSDK play state=" + playState);
            }

            @Override
            public void onFailed(PlayerAttribute attributes, int msgId, int errId) {
                Log.e(TAG, "FunSDK play failed msgId=" + msgId + " errorId=" + errId);
            }

            @Override
            public void onVideoBufferEnd(PlayerAttribute attribute, MsgContent msg) {
            }

            @Override
            public void onShowRateAndTime(PlayerAttribute attribute, boolean success, String netRate, long time) {
            }

            @Override
            public void onPlayStateClick(View view) {
            }
        });
        funSdkMonitor.setStreamType(0);
        funSdkMonitor.setVideoFullScreen(false);
        funSdkMonitor.setHardDecode(false);
        funSdkMonitor.startMonitor();
        funSdkMonitor.setRealTimeEnable(true);
        Log.d(TAG, "FunSDK YUV startMonitor devId=" + devId);
        addFunSdkControls(context);
        // The toast appears as soon as startMonitor returns, without waiting for a first frame.
        Toast.makeText(context, "视频加载成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the player directly on a visible layer once that layer has a non-zero size. If the
     * layer is already measured, the start is posted at once. Otherwise a global layout listener
     * waits for a layout with both sides positive, removes itself and posts the start. The
     * runnable returns early when funSdkMonitor already exists, so a second trigger never creates
     * a second player.
     */
    private void startFunSdkMonitorWhenVideoLayerReady(Context context, FrameLayout videoLayer, String devId) {
        Runnable startMonitor = () -> {
            if (funSdkMonitor != null) {
                return;
            }
            Log.d(TAG, "FunSDK videoLayer measured width=" + videoLayer.getWidth() + " height=" + videoLayer.getHeight() + " rootWidth=" + rootView.getWidth() + " rootHeight=" + rootView.getHeight());
            funSdkMonitor = DeviceManager.getInstance().createMonitorPlayer(videoLayer, devId);
            funSdkMonitor.setStreamType(0);
            funSdkMonitor.setVideoFullScreen(false);
            // Z-order flags are set both before and after startMonitor. configureFunSdkSurface
            // then applies them to every SurfaceView in the tree now, after 300 ms and after 1000
            // ms, so surfaces added later still get them.
            funSdkMonitor.setZOrderOnTop(false);
            funSdkMonitor.setZOrderMediaOverlay(false);
            funSdkMonitor.startMonitor();
            funSdkMonitor.setRealTimeEnable(true);
            funSdkMonitor.setZOrderOnTop(false);
            funSdkMonitor.setZOrderMediaOverlay(false);
            configureFunSdkSurface(rootView);
            rootView.postDelayed(() -> configureFunSdkSurface(rootView), 300);
            rootView.postDelayed(() -> configureFunSdkSurface(rootView), 1000);
            Log.d(TAG, "FunSDK startMonitor devId=" + devId);
            Toast.makeText(context, "视频加载成功", Toast.LENGTH_SHORT).show();
        };
        if (videoLayer.getWidth() > 0 && videoLayer.getHeight() > 0) {
            videoLayer.post(startMonitor);
            return;
        }
        // Wait until the layer has a measured size before creating the player.
        videoLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (videoLayer.getWidth() <= 0 || videoLayer.getHeight() <= 0) {
                    return;
                }
                // isAlive guards against removing the listener through an observer that is no
                // longer valid.
                if (videoLayer.getViewTreeObserver().isAlive()) {
                    videoLayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                videoLayer.post(startMonitor);
            }
        });
        // Requests a layout pass so the listener gets a chance to run even when nothing else
        // triggers one.
        videoLayer.requestLayout();
    }

    /**
     * Walks the view tree depth-first and clears both z-order flags on every SurfaceView it finds.
     * Non-SurfaceView leaves are passed over.
     */
    private void configureFunSdkSurface(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            surfaceView.setZOrderOnTop(false);
            surfaceView.setZOrderMediaOverlay(false);
            Log.d(TAG, "configure FunSDK SurfaceView z-order");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                configureFunSdkSurface(group.getChildAt(i));
            }
        }
    }

    /**
     * Builds a horizontal row with two 172 dp side panels around a video layer that takes the
     * remaining width by weight 1. For a 900 dp wide root, the video layer gets 900 - 344 = 556
     * dp. The row is added to rootView, and the returned layer is where a player can be attached.
     */
    private FrameLayout buildFunSdkDriveLayout(Context context) {
        LinearLayout contentRow = new LinearLayout(context);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setBackgroundColor(Color.BLACK);

        LinearLayout leftPanel = makeFunSdkSidePanel(context);
        LinearLayout rightPanel = makeFunSdkSidePanel(context);
        FrameLayout videoLayer = new FrameLayout(context);
        videoLayer.setBackgroundColor(Color.BLACK);

        rootView.addView(
                contentRow,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        contentRow.addView(leftPanel, new LinearLayout.LayoutParams(dp(context, 172), ViewGroup.LayoutParams.MATCH_PARENT));
        contentRow.addView(videoLayer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        contentRow.addView(rightPanel, new LinearLayout.LayoutParams(dp(context, 172), ViewGroup.LayoutParams.MATCH_PARENT));

        addFunSdkLeftPanelControls(context, leftPanel);
        addFunSdkRightPanelControls(context, rightPanel);

        return videoLayer;
    }

    /**
     * Gives both side panels the same look: vertical, centered horizontally, with 12 dp padding on
     * every side.
     */
    private LinearLayout makeFunSdkSidePanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        panel.setBackgroundColor(Color.BLACK);
        return panel;
    }

    /**
     * The left panel holds, in order, the back button, a title and the throttle joystick, whose
     * events are sent with side left.
     */
    private void addFunSdkLeftPanelControls(Context context, LinearLayout panel) {
        TextView backButton = makePillButton(context, "返回");
        backButton.setOnClickListener(view -> sendNativeAction("back", null));
        panel.addView(
                backButton,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 40)
                )
        );

        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(12);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(2);
        // The title falls back to 驾驶 when no vehicle name is given. The venue line is left out
        // when the venue is empty, giving two lines of text, or three when a venue is set.
        String subtitle = venueName == null || venueName.isEmpty() ? "FunSDK" : venueName + "\nFunSDK";
        titleView.setText((vehicleName == null || vehicleName.isEmpty() ? "驾驶" : vehicleName) + "\n" + subtitle);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 70)
        );
        titleParams.topMargin = dp(context, 10);
        panel.addView(titleView, titleParams);

        // onEnd always reports 0,0, so Dart sees the stick recentered after release.
        NativeJoystickView joystick = new NativeJoystickView(context, "油门");
        joystick.setListener(new NativeJoystickView.Listener() {
            @Override
            public void onMove(float x, float y) {
                sendJoystickAction("joystickChanged", "left", x, y);
            }

            @Override
            public void onEnd() {
                sendJoystickAction("joystickEnd", "left", 0f, 0f);
            }
        });
        LinearLayout.LayoutParams joystickParams = new LinearLayout.LayoutParams(dp(context, 132), dp(context, 160));
        joystickParams.topMargin = dp(context, 24);
        panel.addView(joystick, joystickParams);
    }

    /**
     * The right panel holds, in order, the sound button, the steering joystick sending side right,
     * and a vertical stack of four command buttons. Each command button sends its own short
     * command code.
     */
    private void addFunSdkRightPanelControls(Context context, LinearLayout panel) {
        TextView soundButton = makePillButton(context, "音频");
        soundButton.setOnClickListener(view -> sendNativeAction("sound", null));
        panel.addView(
                soundButton,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 40)
                )
        );

        NativeJoystickView joystick = new NativeJoystickView(context, "方向");
        joystick.setListener(new NativeJoystickView.Listener() {
            @Override
            public void onMove(float x, float y) {
                sendJoystickAction("joystickChanged", "right", x, y);
            }

            @Override
            public void onEnd() {
                sendJoystickAction("joystickEnd", "right", 0f, 0f);
            }
        });
        LinearLayout.LayoutParams joystickParams = new LinearLayout.LayoutParams(dp(context, 132), dp(context, 160));
        joystickParams.topMargin = dp(context, 24);
        panel.addView(joystick, joystickParams);

        LinearLayout commandRows = new LinearLayout(context);
        commandRows.setOrientation(LinearLayout.VERTICAL);
        commandRows.setGravity(Gravity.CENTER);
        addCommandButton(context, commandRows, "刹车", "sp");
        addCommandButton(context, commandRows, "鸣笛", "md");
        addCommandButton(context, commandRows, "左校正", "ol");
        addCommandButton(context, commandRows, "右校正", "or");
        LinearLayout.LayoutParams commandRowsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        commandRowsParams.topMargin = dp(context, 24);
        panel.addView(commandRows, commandRowsParams);
    }

    /**
     * Builds a full-size overlay with a top bar, two bottom-corner joysticks and a bottom row of
     * the same four commands, then adds it to rootView and raises it. The overlay itself is not
     * clickable, so touches that miss its buttons and joysticks are not consumed by it.
     */
    private void addFunSdkControls(Context context) {
        FrameLayout controlsOverlay = new FrameLayout(context);
        this.funSdkControlsOverlay = controlsOverlay;
        controlsOverlay.setClipChildren(false);
        controlsOverlay.setClipToPadding(false);
        controlsOverlay.setClickable(false);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setOrientation(LinearLayout.HORIZONTAL);

        TextView backButton = makePillButton(context, "返回");
        backButton.setOnClickListener(view -> sendNativeAction("back", null));
        topBar.addView(backButton, new LinearLayout.LayoutParams(dp(context, 64), dp(context, 40)));

        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        // This is the single-line form of the title: vehicle name or 驾驶 first, then the venue
        // joined with a dot.
        String subtitle = venueName == null || venueName.isEmpty() ? "FunSDK" : venueName + " · FunSDK";
        titleView.setText((vehicleName == null || vehicleName.isEmpty() ? "驾驶" : vehicleName) + "  " + subtitle);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(context, 10);
        topBar.addView(titleView, titleParams);

        TextView soundButton = makePillButton(context, "音频");
        soundButton.setOnClickListener(view -> sendNativeAction("sound", null));
        topBar.addView(soundButton, new LinearLayout.LayoutParams(dp(context, 64), dp(context, 40)));

        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 44),
                Gravity.TOP
        );
        topBarParams.setMargins(dp(context, 16), dp(context, 14), dp(context, 16), 0);
        controlsOverlay.addView(topBar, topBarParams);

        NativeJoystickView leftJoystick = new NativeJoystickView(context, "油门");
        leftJoystick.setListener(new NativeJoystickView.Listener() {
            @Override
            public void onMove(float x, float y) {
                sendJoystickAction("joystickChanged", "left", x, y);
            }

            @Override
            public void onEnd() {
                sendJoystickAction("joystickEnd", "left", 0f, 0f);
            }
        });
        FrameLayout.LayoutParams leftJoystickParams = new FrameLayout.LayoutParams(
                dp(context, 132),
                dp(context, 160),
                Gravity.BOTTOM | Gravity.START
        );
        // Both joysticks sit 28 dp from their side edge and 58 dp above the bottom. The command
        // bar is centered between them, 18 dp above the bottom.
        leftJoystickParams.setMargins(dp(context, 28), 0, 0, dp(context, 58));
        controlsOverlay.addView(leftJoystick, leftJoystickParams);

        NativeJoystickView rightJoystick = new NativeJoystickView(context, "方向");
        rightJoystick.setListener(new NativeJoystickView.Listener() {
            @Override
            public void onMove(float x, float y) {
                sendJoystickAction("joystickChanged", "right", x, y);
            }

            @Override
            public void onEnd() {
                sendJoystickAction("joystickEnd", "right", 0f, 0f);
            }
        });
        FrameLayout.LayoutParams rightJoystickParams = new FrameLayout.LayoutParams(
                dp(context, 132),
                dp(context, 160),
                Gravity.BOTTOM | Gravity.END
        );
        rightJoystickParams.setMargins(0, 0, dp(context, 28), dp(context, 58));
        controlsOverlay.addView(rightJoystick, rightJoystickParams);

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        addCommandButton(context, bottomBar, "刹车", "sp");
        addCommandButton(context, bottomBar, "鸣笛", "md");
        addCommandButton(context, bottomBar, "左校正", "ol");
        addCommandButton(context, bottomBar, "右校正", "or");
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(context, 42),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        bottomParams.setMargins(0, 0, 0, dp(context, 18));
        controlsOverlay.addView(bottomBar, bottomParams);

        rootView.addView(
                controlsOverlay,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Called last so the overlay lies above every child added earlier.
        bringFunSdkControlsToFront();
    }

    /**
     * Moves the overlay to the end of rootView's children, gives it 16 dp elevation and
     * invalidates both views so the new order is drawn. It does nothing when no overlay was built.
     */
    private void bringFunSdkControlsToFront() {
        if (funSdkControlsOverlay == null) {
            return;
        }
        funSdkControlsOverlay.bringToFront();
        funSdkControlsOverlay.setElevation(dp(funSdkControlsOverlay.getContext(), 16));
        funSdkControlsOverlay.invalidate();
        rootView.invalidate();
    }

    /**
     * Sets the shared pill style: white 14 sp centered text on a translucent black background with
     * a 20 dp corner radius. That radius is half of the 40 dp button height, so those buttons get
     * fully round ends.
     */
    private TextView makePillButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setBackground(makePillBackground(dp(context, 20)));
        button.setClickable(true);
        return button;
    }

    /**
     * Each button captures its command string and sends it under the command key of a command
     * action. At 72 dp wide plus 5 dp on each side, four buttons in a row take 4 × 82 = 328 dp.
     */
    private void addCommandButton(Context context, LinearLayout parent, String text, String command) {
        TextView button = makePillButton(context, text);
        button.setTextSize(12);
        button.setOnClickListener(view -> {
            Map<String, Object> extras = new HashMap<>();
            extras.put("command", command);
            sendNativeAction("command", extras);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(context, 72),
                dp(context, 38)
        );
        params.leftMargin = dp(context, 5);
        params.rightMargin = dp(context, 5);
        parent.addView(button, params);
    }

    /**
     * The radius is in pixels, so callers pass a dp-converted value. The fill is black at alpha
     * 150 of 255, and the 1 px stroke is white at alpha 90.
     */
    private GradientDrawable makePillBackground(int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(150, 0, 0, 0));
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, Color.argb(90, 255, 255, 255));
        return drawable;
    }

    /**
     * x and y are the joystick's normalized knob offsets, within -1 to 1 on each axis, with y
     * growing downward. The end event passes 0,0.
     */
    private void sendJoystickAction(String action, String side, float x, float y) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("side", side);
        extras.put("x", x);
        extras.put("y", y);
        sendNativeAction(action, extras);
    }

    /**
     * Every outgoing event carries viewId and action, with any extras merged into the same flat
     * map. invokeMethod is called without a result callback, so nothing here waits for Dart's
     * reply.
     */
    private void sendNativeAction(String action, Map<String, Object> extras) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("viewId", viewId);
        arguments.put("action", action);
        if (extras != null) {
            arguments.putAll(extras);
        }
        actionChannel.invokeMethod("nativeAction", arguments);
    }

    /**
     * Adds the VideoSurface to rootView before handing it to the controller, then connects with
     * the serial. An empty serial shows a message instead and leaves chController null.
     */
    private void startCh(Context context, String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty()) {
            showCenteredMessage(context, "CH设备序列号为空", "");
            return;
        }
        VideoSurface videoSurface = new VideoSurface(context);
        rootView.addView(
                videoSurface,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        chController = new RcChVideoController(context, videoSurface);
        chController.connect(serialNumber);
    }

    /**
     * Works like startCh but uses a WebRTC SurfaceViewRenderer. ylController stays null on an
     * empty serial, so the microphone handler then skips the YL branch.
     */
    private void startYl(Context context, String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty()) {
            showCenteredMessage(context, "YL设备序列号为空", "");
            return;
        }
        SurfaceViewRenderer videoSurface = new SurfaceViewRenderer(context);
        rootView.addView(
                videoSurface,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        ylController = new RcYlVideoController(context, videoSurface);
        ylController.connect(serialNumber);
    }

    /**
     * Builds a centered column with a bold title and dimmer detail text. The detail joins the
     * non-empty values among detail, vehicle_name and image_device_serial, one per line. params
     * may be null, and then only detail is shown. For example, detail "d", vehicle "V" and an
     * empty serial give "d\nV".
     */
    private void showPlaceholder(
            Context context,
            Map<String, Object> params,
            String title,
            String detail
    ) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = dp(context, 24);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);

        TextView detailView = new TextView(context);
        detailView.setTextColor(Color.argb(184, 255, 255, 255));
        detailView.setTextSize(13);
        detailView.setGravity(Gravity.CENTER);
        String imageSerial = stringParam(params, "image_device_serial", "");
        String vehicleName = stringParam(params, "vehicle_name", "");
        titleView.setText(title);
        StringBuilder detailText = new StringBuilder();
        if (detail != null && !detail.isEmpty()) {
            detailText.append(detail);
        }
        if (!vehicleName.isEmpty()) {
            if (detailText.length() > 0) {
                detailText.append("\n");
            }
            detailText.append(vehicleName);
        }
        if (!imageSerial.isEmpty()) {
            if (detailText.length() > 0) {
                detailText.append("\n");
            }
            detailText.append(imageSerial);
        }
        detailView.setText(detailText.toString());

        layout.addView(titleView);
        layout.addView(detailView);
        rootView.addView(
                layout,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    /**
     * Clears rootView first so the message replaces whatever was shown. Passing null params means
     * only the title and detail appear.
     */
    private void showCenteredMessage(Context context, String title, String detail) {
        rootView.removeAllViews();
        showPlaceholder(context, null, title, detail);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Clears the microphone handler first, so no talk call can reach objects that are being
     * released. Talk is stopped before its thread and sound processing are released, and the
     * player is stopped before it is destroyed. Each handle is nulled afterwards, so a repeated
     * dispose skips it. Children are removed last. A newer view's microphone handler is kept.
     */
    @Override
    public void dispose() {
        disposed = true;
        if (microphoneOwner == this) {
            microphoneChannel.setMethodCallHandler(null);
            microphoneOwner = null;
        }
        if (funSdkTalkManager != null) {
            funSdkTalkManager.stopTalkByDoubleDirection();
            funSdkTalkManager.stopTalkThread();
            funSdkTalkManager.releaseSoundTouch();
            funSdkTalkManager = null;
        }
        if (funSdkMonitor != null) {
            Log.d(TAG, "dispose FunSDK monitor");
            funSdkMonitor.stopPlay();
            funSdkMonitor.destroyPlay();
            funSdkMonitor = null;
        }
        if (chController != null) {
            chController.disconnect();
            chController = null;
        }
        if (ylController != null) {
            ylController.disconnect();
            ylController = null;
        }
        rootView.removeAllViews();
    }

    /**
     * A null map or a missing key gives the fallback. Any other value is turned into text with
     * toString, so the number 5 gives "5".
     */
    private static String stringParam(Map<String, Object> params, String key, String fallback) {
        if (params == null) {
            return fallback;
        }
        Object value = params.get(key);
        return value == null ? fallback : value.toString();
    }

    /**
     * Accepts numbers, truncated through intValue, and numeric strings. For example, 4.0 gives 4,
     * "3" gives 3, and "x" or null gives the fallback.
     */
    private static int intParam(Map<String, Object> params, String key, int fallback) {
        if (params == null) {
            return fallback;
        }
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Converts dp to whole pixels using the display density, with rounding. At density 2.75,
     * dp(172) is 473 and dp(22) = round(60.5) = 61.
     */
    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Draws a round pad below a text label and reports the knob's offset. knobX and knobY are
     * pixel offsets from the pad center, and both return to zero on release, so the knob snaps
     * back.
     */
    private static class NativeJoystickView extends View {
        private final String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Listener listener;
        private float knobX = 0f;
        private float knobY = 0f;

        NativeJoystickView(Context context, String label) {
            super(context);
            this.label = label;
            setClickable(true);
        }

        void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The top 22 dp are kept for the label, and the pad diameter is the smaller of the
            // width and the remaining height. At the 132x160 dp size used here, the pad is 132 dp
            // across and centered 22 + 66 = 88 dp from the top.
            float labelHeight = dp(getContext(), 22);
            float diameter = Math.min(getWidth(), getHeight() - labelHeight);
            float centerX = getWidth() / 2f;
            float centerY = labelHeight + diameter / 2f;
            float radius = diameter / 2f;
            // The knob radius is 42% of the pad radius, the same factor onTouchEvent uses to limit
            // knob travel.
            float knobRadius = radius * 0.42f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(185, 0, 0, 0));
            canvas.drawOval(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), 1));
            paint.setColor(Color.argb(110, 255, 255, 255));
            canvas.drawOval(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(235, 255, 255, 255));
            canvas.drawOval(
                    new RectF(
                            centerX + knobX - knobRadius,
                            centerY + knobY - knobRadius,
                            centerX + knobX + knobRadius,
                            centerY + knobY + knobRadius
                    ),
                    paint
            );

            paint.setColor(Color.argb(210, 255, 255, 255));
            paint.setTextSize(dp(getContext(), 12));
            paint.setTextAlign(Paint.Align.CENTER);
            // The label baseline at 14 dp falls inside the 22 dp strip above the pad.
            canvas.drawText(label, centerX, dp(getContext(), 14), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Repeats onDraw's geometry so touches and drawing agree. For a 132x160 dp view this
            // gives radius 66, knob radius 27.72 and maxDistance 38.28 dp, the farthest the knob
            // center may move.
            float labelHeight = dp(getContext(), 22);
            float diameter = Math.min(getWidth(), getHeight() - labelHeight);
            float radius = diameter / 2f;
            float knobRadius = radius * 0.42f;
            float maxDistance = radius - knobRadius;
            float centerX = getWidth() / 2f;
            float centerY = labelHeight + diameter / 2f;
            // A view too small to leave travel room still consumes the touch but reports nothing,
            // which also avoids dividing by zero below.
            if (maxDistance <= 0) {
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured from the pad center. Screen y grows downward, so
                    // pushing up gives negative y.
                    float rawX = event.getX() - centerX;
                    float rawY = event.getY() - centerY;
                    float distance = (float) Math.sqrt(rawX * rawX + rawY * rawY);
                    // Keep the knob inside the outer ring.
                    if (distance > maxDistance && distance > 0) {
                        // Scales the offset back onto the rim while keeping its direction. For
                        // example, a touch 100 px right with maxDistance 38.28 px becomes 38.28, 0
                        // and is reported as 1.0, 0.
                        float scale = maxDistance / distance;
                        rawX *= scale;
                        rawY *= scale;
                    }
                    knobX = rawX;
                    knobY = rawY;
                    invalidate();
                    if (listener != null) {
                        // Dividing by maxDistance maps the knob into -1 to 1 on each axis, and the
                        // ends of that range are reached only at the rim.
                        listener.onMove(knobX / maxDistance, knobY / maxDistance);
                    }
                    return true;
                // Release and cancel both recenter the knob and call onEnd, so an interrupted
                // gesture still stops the stick.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    knobX = 0f;
                    knobY = 0f;
                    invalidate();
                    if (listener != null) {
                        listener.onEnd();
                    }
                    return true;
                // Other actions, such as extra pointers going down, are consumed without moving
                // the knob.
                default:
                    return true;
            }
        }

        interface Listener {
            void onMove(float x, float y);
            void onEnd();
        }
    }

    /**
     * Keeps the latest converted frame as an ARGB bitmap. updateFrame and onDraw are both
     * synchronized on the view, so a frame is never drawn while its pixels are being rewritten.
     */
    private static class FunSdkYuvView extends View {
        private static final int FORMAT_I420 = 0;
        private static final int FORMAT_NV21 = 1;
        /**
         * Frames arriving less than 50 ms after the last accepted one are dropped, so at most
         * about 20 frames per second are converted.
         */
        private static final long MIN_FRAME_INTERVAL_MS = 50;

        private Bitmap bitmap;
        private int[] pixels;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect srcRect = new Rect();
        private final RectF dstRect = new RectF();
        private int frameWidth;
        private int frameHeight;
        private long lastDrawFrameAtMs;
        /**
         * Chooses which chroma layout convertYuv420ToArgb reads. I420 is the starting value.
         */
        private int frameFormat = FORMAT_I420;

        FunSdkYuvView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        synchronized void updateFrame(int width, int height, byte[] data) {
            // A 4:2:0 frame needs width*height luma bytes plus half that again for chroma, so
            // 640x480 needs 460800 bytes. Shorter or null data and non-positive sizes are dropped.
            if (width <= 0 || height <= 0 || data == null || data.length < width * height * 3 / 2) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // The timestamp advances only for accepted frames, so dropped frames never delay the
            // next accepted one.
            if (now - lastDrawFrameAtMs < MIN_FRAME_INTERVAL_MS) {
                return;
            }
            lastDrawFrameAtMs = now;
            // The bitmap, pixel buffer and source rect are rebuilt only on the first frame or
            // after a size change. Otherwise they are reused for every frame.
            if (bitmap == null || frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels = new int[width * height];
                srcRect.set(0, 0, width, height);
            }
            convertYuv420ToArgb(data, width, height, pixels, frameFormat);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // postInvalidateOnAnimation may be called from any thread and schedules onDraw for the
            // next display frame.
            postInvalidateOnAnimation();
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Until the first frame is accepted, centered placeholder text is drawn instead.
            if (bitmap == null || bitmap.isRecycled()) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(dp(getContext(), 15));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("FunSDK 图传启动中", getWidth() / 2f, getHeight() / 2f, paint);
                return;
            }

            // Center-crop the frame to fill the view.
            float scale = Math.max(
                    (float) getWidth() / frameWidth,
                    (float) getHeight() / frameHeight
            );
            // The scale is the larger of the two ratios, so the frame covers the whole view and
            // the overflow is cut evenly from both sides. For example, a 640x480 frame in a
            // 1000x600 view gives scale 1.5625, an output of 1000x750 and top -75, cropping 75 px
            // top and bottom.
            float outWidth = frameWidth * scale;
            float outHeight = frameHeight * scale;
            float left = (getWidth() - outWidth) / 2f;
            float top = (getHeight() - outHeight) / 2f;
            dstRect.set(left, top, left + outWidth, top + outHeight);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        // Integer BT.601 YUV to ARGB conversion, values scaled by 1024.
        private static void convertYuv420ToArgb(byte[] input, int width, int height, int[] output, int format) {
            // I420 stores the full Y plane, then a quarter-size U plane, then a quarter-size V
            // plane. NV21 stores Y followed by one plane of interleaved V,U pairs at full row
            // width. In both layouts each chroma sample covers a 2x2 block of pixels.
            int frameSize = width * height;
            int chromaOffset = frameSize;
            int quarterFrame = frameSize / 4;
            for (int j = 0; j < height; j++) {
                int yRow = j * width;
                // Each chroma row serves two luma rows, and each chroma sample serves two columns.
                // For 640x480, pixel (5,3) reads U at 307200 + 320 + 2 = 307522 and V 76800 bytes
                // further on.
                int uvRow = (j >> 1) * (width >> 1);
                for (int i = 0; i < width; i++) {
                    int y = (input[yRow + i] & 0xff) - 16;
                    // Luma below 16 is clamped to 0 before scaling.
                    if (y < 0) {
                        y = 0;
                    }
                    int u;
                    int v;
                    if (format == FORMAT_NV21) {
                        // i & ~1 rounds the column down to an even number, so both pixels of a
                        // pair read the same V,U bytes. In NV21, V comes first.
                        int uvIndex = chromaOffset + (j >> 1) * width + (i & ~1);
                        v = (input[uvIndex] & 0xff) - 128;
                        u = (input[uvIndex + 1] & 0xff) - 128;
                    } else {
                        int uvIndex = uvRow + (i >> 1);
                        u = (input[chromaOffset + uvIndex] & 0xff) - 128;
                        v = (input[chromaOffset + quarterFrame + uvIndex] & 0xff) - 128;
                    }
                    // The coefficients are the BT.601 factors multiplied by 1024: 1192 ≈ 1.164,
                    // 1634 ≈ 1.596, 833 ≈ 0.813, 400 ≈ 0.391 and 2066 ≈ 2.018.
                    int y1192 = 1192 * y;
                    int r = y1192 + 1634 * v;
                    int g = y1192 - 833 * v - 400 * u;
                    int b = y1192 + 2066 * u;
                    r = clampColor(r);
                    g = clampColor(g);
                    b = clampColor(b);
                    // Packs opaque alpha and the 8-bit r, g and b into one ARGB int, stored at the
                    // same index as the luma sample.
                    output[yRow + i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
        }

        /**
         * Turns a 1024-scaled channel into 0..255. Negatives give 0, values above 262143
         * (256*1024-1) give 255, and the rest are shifted right by 10. For example, Y 235 with
         * neutral chroma gives (235-16)*1192 = 261048, which becomes 254.
         */
        private static int clampColor(int value) {
            if (value < 0) {
                return 0;
            }
            if (value > 262143) {
                return 255;
            }
            return value >> 10;
        }
    }
}
