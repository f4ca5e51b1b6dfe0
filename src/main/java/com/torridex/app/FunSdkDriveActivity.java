/*
 * Full-screen driving screen that shows a device's live video and sends control input back to
 * Flutter. onCreate reads the device serial and display names from the intent, builds a layered
 * layout of video, buttons and two joysticks, then logs into the device through DeviceManager and
 * starts a monitor player on the UI thread. Decoded YUV frames from the player's listener go to
 * FunSdkYuvView, which converts them to ARGB and draws them scaled to fill the view. Button
 * presses and joystick moves become 'nativeAction' calls on a MethodChannel built from
 * MainActivity's shared messenger, and onDestroy stops and releases the player.
 */
package com.torridex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.manager.device.DeviceManager;
import com.manager.device.media.MediaManager;
import com.manager.device.media.attribute.PlayerAttribute;
import com.manager.device.media.monitor.MonitorManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FunSdkDriveActivity extends Activity {
  private static final String TAG = "FunSdkDriveActivity";
  /**
   * Every action is sent as the single method 'nativeAction' on this channel, and the Dart side
   * must listen on the same name.
   */
  private static final String ACTION_CHANNEL = "rc_drive_video_view/actions";

  /**
   * Null until login succeeds and the player is created on the UI thread; onDestroy checks for
   * null before releasing it.
   */
  private MonitorManager monitorManager;
  /**
   * Stays null when MainActivity has no shared messenger, which turns every sendNativeAction call,
   * including 'back', into a no-op.
   */
  private MethodChannel actionChannel;
  private FrameLayout rootView;
  private FrameLayout videoContainer;
  private FrameLayout sdkPlayerContainer;
  /**
   * Receives frames from the player listener and draws them; its frame state is guarded by
   * synchronizing updateFrame and onDraw.
   */
  private FunSdkYuvView yuvView;
  /**
   * Required: a null or empty value finishes the activity before any login is attempted.
   */
  private String serial;
  private String vehicleName;
  private String venueName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    serial = getIntent().getStringExtra("image_device_serial");
    vehicleName = getIntent().getStringExtra("vehicle_name");
    venueName = getIntent().getStringExtra("venue_name");
    Log.d(TAG, "onCreate serial=" + serial + " vehicleName=" + vehicleName + " venueName=" + venueName);

    // Read only once here, so a messenger that becomes available later is never picked up by this
    // screen.
    BinaryMessenger messenger = MainActivity.getSharedMessenger();
    if (messenger != null) {
      actionChannel = new MethodChannel(messenger, ACTION_CHANNEL);
    }

    rootView = new FrameLayout(this);
    rootView.setBackgroundColor(Color.BLACK);
    setContentView(rootView);

    // Built before the serial check; when the serial is missing the activity finishes right after,
    // and onDestroy then finds monitorManager still null.
    buildLayout();
    if (serial == null || serial.isEmpty()) {
      Toast.makeText(this, "FunSDK设备序列号为空", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    startFunSdk();
  }

  /**
   * Stacks three layers in rootView in add order, so later children draw on top: the video
   * container, the hidden player container, then the control overlay. Joystick listeners forward
   * normalized stick positions and command buttons send short command codes.
   */
  private void buildLayout() {
    videoContainer = new FrameLayout(this);
    videoContainer.setBackgroundColor(Color.BLACK);
    yuvView = new FunSdkYuvView(this);
    videoContainer.addView(yuvView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    rootView.addView(videoContainer, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // Keep FunSDK's own player view attached but invisible; frames are drawn by yuvView instead.
    sdkPlayerContainer = new FrameLayout(this);
    sdkPlayerContainer.setAlpha(0f);
    sdkPlayerContainer.setClickable(false);
    // Sized 1x1 px in the bottom-end corner, so together with zero alpha it covers nothing; it is
    // the parent passed to createMonitorPlayer in startFunSdk.
    rootView.addView(sdkPlayerContainer, new FrameLayout.LayoutParams(1, 1, Gravity.END | Gravity.BOTTOM));

    FrameLayout contentLayout = new FrameLayout(this);
    // Clipping is turned off so children placed with margins near the edges are not cut by this
    // layer's bounds.
    contentLayout.setClipChildren(false);
    contentLayout.setClipToPadding(false);
    rootView.addView(contentLayout, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout topBar = new LinearLayout(this);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    TextView back = makePillButton("返回");
    back.setOnClickListener(v -> closeDrive());
    topBar.addView(back, new LinearLayout.LayoutParams(dp(64), dp(40)));

    TextView title = new TextView(this);
    title.setTextColor(Color.WHITE);
    title.setTextSize(15);
    title.setSingleLine(true);
    // With venue "A" and vehicle "B" the title reads "B  A · FunSDK"; a null or empty vehicle name
    // falls back to a fixed label, and a missing venue leaves only "FunSDK".
    String place = venueName != null && !venueName.isEmpty() ? venueName + " · FunSDK" : "FunSDK";
    title.setText((vehicleName != null && !vehicleName.isEmpty() ? vehicleName : "驾驶") + "  " + place);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    titleParams.leftMargin = dp(10);
    topBar.addView(title, titleParams);

    TextView sound = makePillButton("音频");
    sound.setOnClickListener(v -> sendNativeAction("sound", null));
    topBar.addView(sound, new LinearLayout.LayoutParams(dp(64), dp(40)));

    FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        dp(44),
        Gravity.TOP);
    topBarParams.setMargins(dp(16), dp(14), dp(16), 0);
    contentLayout.addView(topBar, topBarParams);

    NativeJoystickView leftJoystick = new NativeJoystickView(this, "油门");
    leftJoystick.setListener(new NativeJoystickView.Listener() {
      @Override
      public void onMove(float x, float y) {
        sendJoystickAction("joystickChanged", "left", x, y);
      }

      @Override
      public void onEnd() {
        // Release sends explicit zeros so the receiving side sees the stick back at center.
        sendJoystickAction("joystickEnd", "left", 0f, 0f);
      }
    });
    // 132x160 dp leaves 22 dp above the 132 dp circle for the label that NativeJoystickView draws
    // there.
    FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(dp(132), dp(160), Gravity.START | Gravity.BOTTOM);
    leftParams.setMargins(dp(28), 0, 0, dp(58));
    contentLayout.addView(leftJoystick, leftParams);

    NativeJoystickView rightJoystick = new NativeJoystickView(this, "方向");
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
    FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(dp(132), dp(160), Gravity.END | Gravity.BOTTOM);
    rightParams.setMargins(0, 0, dp(28), dp(58));
    contentLayout.addView(rightJoystick, rightParams);

    LinearLayout commandBar = new LinearLayout(this);
    commandBar.setGravity(Gravity.CENTER);
    commandBar.setOrientation(LinearLayout.HORIZONTAL);
    // Each button sends action 'command' with its short code, for example {action: command,
    // command: sp}.
    addCommandButton(commandBar, "刹车", "sp");
    addCommandButton(commandBar, "鸣笛", "md");
    addCommandButton(commandBar, "左校正", "ol");
    addCommandButton(commandBar, "右校正", "or");
    FrameLayout.LayoutParams commandParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        dp(42),
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    commandParams.setMargins(0, 0, 0, dp(18));
    contentLayout.addView(commandBar, commandParams);
  }

  /**
   * Login is asynchronous; both outcomes hop to the UI thread, success to build and start the
   * monitor player, failure to show the error id and finish.
   */
  private void startFunSdk() {
    Toast.makeText(this, "FunSDK 视频加载中", Toast.LENGTH_SHORT).show();
    DeviceManager.getInstance().loginDev(serial, new DeviceManager.OnDevManagerListener() {
      @Override
      public void onSuccess(String devId, int taskId, Object obj) {
        // The monitor player is created into sdkPlayerContainer, a view, so this hops to the UI
        // thread. A destroyed screen starts no player, as nothing would release it then.
        runOnUiThread(() -> {
          if (isDestroyed()) {
            return;
          }
          // Created once per successful login; its frames are drawn by yuvView rather than inside
          // sdkPlayerContainer.
          monitorManager = DeviceManager.getInstance().createMonitorPlayer(sdkPlayerContainer, devId);
          monitorManager.setPlayMode(1);
          // The listener is attached before startMonitor, so frames that arrive once monitoring
          // begins already have a handler.
          monitorManager.setOnMediaManagerListener(new MediaManager.OnMediaManagerYUVListener() {
            // Per-listener flag, so only the first frame's size is logged rather than every frame.
            private boolean loggedFirstFrame = false;

            @Override
            public void onResultYUVData(PlayerAttribute playerAttribute, int width, int height, byte[] data) {
              if (!loggedFirstFrame) {
                loggedFirstFrame = true;
                Log.d(TAG, "FunSDK first YUV frame width=" + width + " height=" + height
                    + " bytes=" + (data == null ? 0 : data.length));
              }
              // Frames are passed on as they come; updateFrame itself drops bad sizes and short
              // buffers.
              if (yuvView != null) {
                yuvView.updateFrame(width, height, data);
              }
            }

            @Override
            public void onVideoBufferEnd(PlayerAttribute playerAttribute, MsgContent msgContent) {
            }

            @Override
            public void onMediaPlayState(PlayerAttribute playerAttribute, int state) {
              Log.d(TAG, "FunSDK play state=" + state);
            }

            @Override
            public void onFailed(PlayerAttribute playerAttribute, int msgId, int errorId) {
              Log.e(TAG, "FunSDK play failed msgId=" + msgId + " errorId=" + errorId);
            }

            @Override
            public void onPlayStateClick(View view) {
            }

            @Override
            public void onShowRateAndTime(PlayerAttribute playerAttribute, boolean success, String netRate, long time) {
            }
          });
          monitorManager.setStreamType(0);
          monitorManager.setVideoFullScreen(false);
          monitorManager.setHardDecode(false);
          monitorManager.startMonitor();
          monitorManager.setRealTimeEnable(true);
          Log.d(TAG, "FunSDK startMonitor devId=" + devId);
        });
      }

      @Override
      public void onFailed(String devId, int msgId, String jsonName, int errorId) {
        // Failure finishes the activity; monitorManager was never set on this path, so onDestroy
        // has no player to release.
        runOnUiThread(() -> {
          Toast.makeText(FunSdkDriveActivity.this, "视频加载失败" + errorId, Toast.LENGTH_SHORT).show();
          finish();
        });
      }
    });
  }

  /**
   * Builds the shared rounded, translucent button style used by the top bar and the command bar.
   */
  private TextView makePillButton(String text) {
    TextView button = new TextView(this);
    button.setText(text);
    button.setTextColor(Color.WHITE);
    button.setTextSize(14);
    button.setGravity(Gravity.CENTER);
    button.setBackground(makePillBackground(dp(20)));
    button.setClickable(true);
    return button;
  }

  /**
   * The command code is captured by the click lambda, so each button always sends its own fixed
   * code.
   */
  private void addCommandButton(LinearLayout parent, String text, String command) {
    TextView button = makePillButton(text);
    button.setTextSize(12);
    button.setOnClickListener(v -> {
      Map<String, Object> payload = new HashMap<>();
      payload.put("command", command);
      sendNativeAction("command", payload);
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(72), dp(38));
    params.leftMargin = dp(5);
    params.rightMargin = dp(5);
    parent.addView(button, params);
  }

  private GradientDrawable makePillBackground(int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(Color.argb(150, 0, 0, 0));
    drawable.setCornerRadius(radius);
    drawable.setStroke(1, Color.argb(90, 255, 255, 255));
    return drawable;
  }

  /**
   * x and y are per-axis values from -1 to 1 (zero on release), boxed into the map as Float.
   */
  private void sendJoystickAction(String action, String side, float x, float y) {
    Map<String, Object> payload = new HashMap<>();
    payload.put("side", side);
    payload.put("x", x);
    payload.put("y", y);
    sendNativeAction(action, payload);
  }

  /**
   * Builds one flat argument map, 'action' first and then every payload entry, so the Dart side
   * reads for example {action: joystickChanged, side: left, x: 0.5, y: -1.0}. Called only from
   * click, back-key and touch handlers, which run on the main thread where MethodChannel calls are
   * made.
   */
  private void sendNativeAction(String action, Map<String, Object> payload) {
    if (actionChannel == null) {
      return;
    }
    Map<String, Object> args = new HashMap<>();
    args.put("action", action);
    if (payload != null) {
      args.putAll(payload);
    }
    // Fire-and-forget: no result callback is passed, so a Dart-side error or missing handler is
    // not seen here.
    actionChannel.invokeMethod("nativeAction", args);
  }

  /**
   * Notifies Flutter before finishing; with no channel only finish runs.
   */
  private void closeDrive() {
    sendNativeAction("back", null);
    finish();
  }

  /**
   * Routed through closeDrive so the system back key also sends 'back' before leaving.
   */
  @Override
  public void onBackPressed() {
    closeDrive();
  }

  @Override
  protected void onDestroy() {
    if (monitorManager != null) {
      try {
        // Each release step has its own try, so a failing stopPlay still lets destroyPlay run.
        monitorManager.stopPlay();
      } catch (Exception ignored) {
      }
      try {
        monitorManager.destroyPlay();
      } catch (Exception ignored) {
      }
      // Cleared so nothing later touches the released player.
      monitorManager = null;
    }
    super.onDestroy();
  }

  /**
   * Rounds to the nearest pixel: at density 2.75, dp(44) gives 121.0 + 0.5 and truncates to 121,
   * while dp(22) gives 60.5 + 0.5 = 61.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Keeps the latest converted frame in one reusable bitmap; updateFrame and onDraw share the
   * view's lock, so drawing never sees a half-resized bitmap or size fields that disagree with it.
   */
  private static class FunSdkYuvView extends View {
    /**
     * Selects the chroma layout read by convertYuv420ToArgb: I420 has a U plane then a V plane,
     * NV21 has one plane of interleaved V,U pairs.
     */
    private static final int FORMAT_I420 = 0;
    private static final int FORMAT_NV21 = 1;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private Bitmap bitmap;
    /**
     * One int per pixel, reused across frames of the same size.
     */
    private int[] pixels;
    private int frameWidth;
    private int frameHeight;
    private int frameFormat = FORMAT_I420;

    FunSdkYuvView(Context context) {
      super(context);
      setBackgroundColor(Color.BLACK);
    }

    /**
     * Expects 4:2:0 data, so at least width*height*3/2 bytes: a 640x480 frame needs 307200 luma
     * plus 153600 chroma bytes, 460800 in all, and shorter buffers are dropped without a redraw.
     */
    synchronized void updateFrame(int width, int height, byte[] data) {
      if (width <= 0 || height <= 0 || data == null) {
        return;
      }
      int requiredSize = width * height * 3 / 2;
      if (data.length < requiredSize) {
        return;
      }
      // Bitmap and pixel buffer are allocated only on the first frame or when the size changes,
      // and srcRect follows so onDraw always samples the whole frame.
      if (bitmap == null || frameWidth != width || frameHeight != height) {
        frameWidth = width;
        frameHeight = height;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels = new int[width * height];
        srcRect.set(0, 0, width, height);
      }
      convertYuv420ToArgb(data, width, height, pixels, frameFormat);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      // postInvalidateOnAnimation works from any thread and schedules onDraw for the next display
      // frame.
      postInvalidateOnAnimation();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Until the first valid frame arrives, a centered status text is drawn instead.
      if (bitmap == null || bitmap.isRecycled()) {
        paint.setColor(Color.WHITE);
        paint.setTextSize(dp(getContext(), 15));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("FunSDK 图传启动中", getWidth() / 2f, getHeight() / 2f, paint);
        return;
      }
      // Center-crop: the larger scale fills the view and the overflow is cut equally on both
      // sides. A 1280x720 frame in a 2400x1080 view gives scale max(1.875, 1.5) = 1.875, a
      // 2400x1350 image and top = -135, so 135 px are cut at the top and at the bottom.
      float scale = Math.max(
          (float) getWidth() / frameWidth,
          (float) getHeight() / frameHeight);
      float renderWidth = frameWidth * scale;
      float renderHeight = frameHeight * scale;
      float left = (getWidth() - renderWidth) / 2f;
      float top = (getHeight() - renderHeight) / 2f;
      dstRect.set(left, top, left + renderWidth, top + renderHeight);
      canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    private static int dp(Context context, int value) {
      return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void convertYuv420ToArgb(byte[] data, int width, int height, int[] out, int frameFormat) {
      int frameSize = width * height;
      // Each chroma plane is a quarter of the luma size, so for I420 the V plane starts at
      // frameSize + quarter; for 640x480 that is 307200 + 76800 = 384000.
      int quarter = frameSize / 4;
      for (int y = 0; y < height; y++) {
        int yRow = y * width;
        // One chroma sample covers a 2x2 luma block, so row and column are halved: at width 640,
        // pixel (3,5) uses chroma row 2 times 320 plus column 1, index 641.
        int uvRow = (y >> 1) * (width >> 1);
        for (int x = 0; x < width; x++) {
          int yIndex = yRow + x;
          // Luma is offset by 16 and floored at 0 before weighting.
          int y1 = (data[yIndex] & 0xff) - 16;
          if (y1 < 0) {
            y1 = 0;
          }
          int v;
          int u;
          if (frameFormat == FORMAT_NV21) {
            // NV21 rows hold V,U pairs at full width, one row per two luma rows; x & ~1 picks the
            // even offset of the pair shared by x and x+1.
            int uvIndex = frameSize + (y >> 1) * width + (x & ~1);
            v = (data[uvIndex] & 0xff) - 128;
            u = (data[uvIndex + 1] & 0xff) - 128;
          } else {
            int uvIndex = uvRow + (x >> 1);
            u = (data[frameSize + uvIndex] & 0xff) - 128;
            v = (data[frameSize + quarter + uvIndex] & 0xff) - 128;
          }
          // The weighted sums stay integers; clampColor maps each to a 0..255 channel, and alpha
          // is set fully opaque.
          int y1192 = 1192 * y1;
          int r = y1192 + 1634 * v;
          int g = y1192 - 833 * v - 400 * u;
          int b = y1192 + 2066 * u;
          out[yIndex] = 0xff000000 | (clampColor(r) << 16) | (clampColor(g) << 8) | clampColor(b);
        }
      }
    }

    /**
     * Clamps and then drops 10 low bits: negatives give 0, anything above 262143 (255 after the
     * shift, plus a 1023 remainder) gives 255, and for example 131072 >> 10 = 128.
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

  /**
   * Draws a circular pad under a text label and reports the knob offset as normalized x and y;
   * drawing and touch handling derive the same geometry from the current view size.
   */
  private static class NativeJoystickView extends View {
    interface Listener {
      void onMove(float x, float y);

      void onEnd();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String label;
    private Listener listener;
    /**
     * Knob offset from pad center in pixels, kept within maxTravel by onTouchEvent.
     */
    private float knobX;
    private float knobY;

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
      float padTop = dp(getContext(), 22);
      // The circle fits the width or the height below the label strip, whichever is smaller.
      float diameter = Math.min(getWidth(), getHeight() - padTop);
      float cx = getWidth() / 2f;
      float cy = padTop + diameter / 2f;
      float knobRadius = diameter / 2f * 0.42f;

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(185, 0, 0, 0));
      canvas.drawOval(new RectF(cx - diameter / 2f, cy - diameter / 2f,
          cx + diameter / 2f, cy + diameter / 2f), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(getContext(), 1));
      paint.setColor(Color.argb(110, 255, 255, 255));
      canvas.drawOval(new RectF(cx - diameter / 2f, cy - diameter / 2f,
          cx + diameter / 2f, cy + diameter / 2f), paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(235, 255, 255, 255));
      canvas.drawOval(new RectF(cx + knobX - knobRadius, cy + knobY - knobRadius,
          cx + knobX + knobRadius, cy + knobY + knobRadius), paint);

      paint.setColor(Color.argb(210, 255, 255, 255));
      paint.setTextSize(dp(getContext(), 12));
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(label, cx, dp(getContext(), 14), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // For a 132x160 dp view: padTop 22, diameter min(132, 138) = 132, radius 66, knob radius
      // 27.72 and maxTravel 38.28 dp.
      float padTop = dp(getContext(), 22);
      float diameter = Math.min(getWidth(), getHeight() - padTop);
      float radius = diameter / 2f;
      float knobRadius = radius * 0.42f;
      float maxTravel = radius - knobRadius;
      float cx = getWidth() / 2f;
      float cy = padTop + diameter / 2f;
      // A view too small for the circle still consumes touches but neither moves the knob nor
      // reports anything.
      if (maxTravel <= 0f) {
        return true;
      }
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
          float dx = event.getX() - cx;
          float dy = event.getY() - cy;
          float distance = (float) Math.sqrt(dx * dx + dy * dy);
          // Clamped to the travel circle: a drag 76.56 dp right of center is scaled by half to
          // 38.28 and reported as (1, 0); y grows downward, as in screen coordinates.
          if (distance > maxTravel && distance > 0f) {
            dx = dx * (maxTravel / distance);
            dy = dy * (maxTravel / distance);
          }
          knobX = dx;
          knobY = dy;
          invalidate();
          if (listener != null) {
            listener.onMove(dx / maxTravel, dy / maxTravel);
          }
          return true;
        // Release and cancel both recenter the knob and call onEnd, so a cancelled gesture still
        // ends the stick.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          knobX = 0f;
          knobY = 0f;
          invalidate();
          if (listener != null) {
            listener.onEnd();
          }
          return true;
        // Other actions, such as extra pointers, are consumed without moving the knob.
        default:
          return true;
      }
    }

    private static int dp(Context context, int value) {
      return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
  }
}
