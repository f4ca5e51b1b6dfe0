package com.xm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.sdk.struct.SDBDeviceInfo;
import com.manager.XMFunSDKManager;
import com.manager.db.DevDataCenter;
import com.manager.device.config.shadow.DevShadowManager;
import com.manager.device.config.shadow.OnDevShadowManagerListener;
import com.manager.device.config.websocket.DevStateNotifyManager;
import com.manager.websocket.DevStateServer;
import com.xm.ui.dialog.PasswordErrorDlg;
import com.xm.ui.dialog.XMPromptDlg;
import com.xm.ui.widget.dialog.UpdateTipDialog;
import com.xm.ui.widget.dialog.XDlg;

import demo.xm.com.libxmfunsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The library classes at work, each method on its own; run with -Dtest=LibraryExample. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void managers() throws Exception {
        // Callbacks may arrive off the test thread, so the record is a copy-on-write list that
        // await can read while they add to it.
        List<String> seen = new CopyOnWriteArrayList<>();
        Consumer<String> print = line -> { seen.add(line); System.out.println("[managers] " + line); };
        // await gives at most 500 rounds of idling the main looper and parking 10 ms, about 5 s in
        // all. It returns quietly when time runs out, and the later reads or asserts then show
        // what is missing.
        Consumer<BooleanSupplier> await = done -> {
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                ShadowLooper.idleMainLooper();
                LockSupport.parkNanos(10_000_000L);
            }
        };

        // DevShadowManager: set a device's offline configs on the shadow service, then get them back
        DevShadowManager shadow = DevShadowManager.getInstance();
        // Only the get and set results are recorded; link, unlink, disconnect and raw SDK
        // callbacks do nothing.
        shadow.addDevShadowListener(new OnDevShadowManagerListener() {
            public void onDevShadowConfigResult(String devId, String result, int errorId) { print.accept("shadow get " + devId + ": " + result + " (result " + errorId + ")"); }
            public void onSetDevShadowConfigResult(String devId, boolean isSuccess, int errorId) { print.accept("shadow set " + devId + ": " + (isSuccess ? "ok" : "failed " + errorId)); }
            public void onLinkShadow(String devId, int result) {}
            public void onUnLinkShadow(String devId, int result) {}
            public void onLinkShadowDisconnect() {}
            public void onFunSDKResult(Message msg, MsgContent msgContent) {}
        });
        HashMap<String, Object> cfg = new HashMap<>();
        cfg.put("SleepMode", 1);
        cfg.put("Volume", 60);
        // Set, then get, on the same serial; the wait below needs two entries, one for each
        // result.
        shadow.setDevOffLineCfgsToShadowService("demo-sn", cfg);
        shadow.getDevCfgsFromShadowService("demo-sn", "SleepMode", "Volume");
        await.accept(() -> seen.size() >= 2);
        // Releases the shadow manager before the next section starts.
        shadow.release();

        // DevStateNotifyManager: connect to the state server stand-in, subscribe, get a pushed state
        DevStateServer server = DevStateServer.launch();
        print.accept("state server stand-in at " + server.url());
        // The static URL is set before getInstance and connectWebSocket, so the socket goes to the
        // local server.
        DevStateNotifyManager.DEV_STATE_NOTIFY_URL = server.url();
        // App key and token are set here because the handshake headers the server recorded are
        // read back below.
        XMFunSDKManager.getInstance().setAppKey("demo-app-key");
        DevDataCenter.getInstance().setAccessToken("demo-token");
        DevStateNotifyManager states = DevStateNotifyManager.getInstance(RuntimeEnvironment.getApplication());
        states.addNotifyListener(new DevStateNotifyManager.OnDevStateNotifyListener() {
            public void onConnected() { print.accept("state socket connected"); }
            public void onDisconnected() { print.accept("state socket disconnected"); }
            public void onDevSleepState(String sn, Object state, JSONObject data) { print.accept("pushed sleep state of " + sn + ": " + state); }
            public void onDevFunState(String sn, String propCode, Object state, JSONObject data) { print.accept("pushed " + propCode + " of " + sn + ": " + state); }
            public void onDevErrorState(String sn, String propCode, Object state, JSONObject data) { print.accept("pushed events of " + sn + " " + propCode + ": " + state); }
        });
        states.connectWebSocket();
        await.accept(() -> seen.contains("state socket connected"));
        for (String h : new String[]{"appId", "appKey", "Authorization", "Accept-Language"}) {
            // headers.get(0) is the first handshake the server saw; it exists only once the
            // connected callback has fired.
            print.accept("server saw header " + h + ": " + server.headers.get(0).get(h));
        }
        // The message this subscription sends is what server.received collects.
        states.subscribeByGroup(Arrays.asList("demo-sn"), "demo-group", null);
        await.accept(() -> !server.received.isEmpty());
        print.accept("server got " + server.received);
        // Pushes two properties for demo-sn. DevSleepState with value 1 should reach
        // onDevSleepState, which the final assert checks; the wait below ends once LightState
        // reaches onDevFunState.
        server.push("demo-sn", "[{\"propCode\":\"DevSleepState\",\"propValue\":1},{\"propCode\":\"LightState\",\"propValue\":\"on\",\"events\":[{\"code\":7}]}]");
        await.accept(() -> seen.stream().anyMatch(s -> s.startsWith("pushed LightState")));
        states.release();
        // Waits up to 1000 ms for the server to stop.
        server.stop(1000);

        // The get result must be the JSON of the two values set above, with result 0.
        assertTrue(seen.contains("shadow get demo-sn: {\"SleepMode\":1,\"Volume\":60} (result 0)"));
        assertTrue(seen.contains("pushed sleep state of demo-sn: 1"));
    }

    /** Shows the FunSDK dialogs on an activity, prints what happened, writes target/library-example.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogs() throws Exception {
        // The bare activity's whole content is one white label that names the current step; each
        // dialog is shown over it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(activity);
        label.setTextSize(18);
        label.setTextColor(Color.WHITE);
        label.setPadding(12, 12, 12, 12);
        activity.setContentView(label);
        // Holds one screen per step, nine in all, laid out later in a 3 by 3 sheet.
        List<Bitmap> frames = new ArrayList<>();

        label.setText("1. XMPromptDlg.onShow");
        // The positive callback prints the click; ShadowDialog.getLatestDialog then returns the
        // dialog just shown.
        XMPromptDlg.onShow(activity, "Delete this recording?", "Keep", "Delete", null,
                v -> System.out.println("onShow: Delete clicked"));
        Dialog dlg = ShadowDialog.getLatestDialog();
        frames.add(screen(activity, dlg));
        // Same title again: the printout tells whether this call added a dialog, by comparing
        // identity with dlg.
        XMPromptDlg.onShow(activity, "Delete this recording?", null);
        System.out.println("onShow: showing " + dlg.isShowing() + ", haveDlgShow " + XMPromptDlg.haveDlgShow()
                + ", same title again adds a dialog: " + (ShadowDialog.getLatestDialog() != dlg));
        // Clicks the first dialog's positive button; the next line shows whether that closed it
        // and what haveDlgShow reports.
        dlg.findViewById(R.id.btn_positive).performClick();
        System.out.println("onShow: after the click showing " + dlg.isShowing() + ", haveDlgShow " + XMPromptDlg.haveDlgShow());

        label.setText("2. onShowAndAutoDismiss (3 s)");
        XMPromptDlg.onShowAndAutoDismiss(activity, "Reconnect to the device?", "Later", "Reconnect", 3000, null, null);
        dlg = ShadowDialog.getLatestDialog();
        frames.add(screen(activity, dlg));
        // Advances virtual time by 3.1 s, just past the 3000 ms auto-dismiss delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        System.out.println("onShowAndAutoDismiss: showing after 3.1 s: " + dlg.isShowing());

        label.setText("3. the not-again dialog");
        XMPromptDlg.onShow(activity, "Night vision turns on by itself after dark.", "Got it", android.R.color.holo_orange_dark,
                View.VISIBLE, "Do not show again", v -> System.out.println("not-again: box checked " + XMPromptDlg.mNotAgainIsChecked));
        dlg = ShadowDialog.getLatestDialog();
        // Ticking the box before the capture makes it appear checked, and the negative click below
        // runs with it set.
        dlg.findViewById(R.id.cb_not_again).performClick();
        frames.add(screen(activity, dlg));
        dlg.findViewById(R.id.btn_negative).performClick();

        label.setText("4. onShowPasswordErrorDialog");
        // The device info fields are byte arrays, so the mac and the name are stored as their
        // bytes.
        SDBDeviceInfo dev = new SDBDeviceInfo();
        dev.st_0_Devmac = "a148faa8d76b100a".getBytes();
        dev.st_1_Devname = "Front gate camera".getBytes();
        // Unlike onShow, this returns the dialog directly, and user name and password are typed
        // into it before the capture.
        PasswordErrorDlg pwd = XMPromptDlg.onShowPasswordErrorDialog(activity, dev, 5001, null, 0, true,
                msgId -> System.out.println("password: message " + msgId + " sent again"), true);
        ((EditText) pwd.findViewById(R.id.et_input)).setText("admin");
        ((EditText) pwd.findViewById(R.id.et_pwd)).setText("gate-2024");
        frames.add(screen(activity, pwd));
        pwd.findViewById(R.id.btn_positive).performClick();
        // Reads back the local user name for that mac, which shows whether the positive click
        // stored "admin".
        System.out.println("password: local user for the device now " + FunSDK.DevGetLocalUserName("a148faa8d76b100a"));

        label.setText("5. onShowEditDialog");
        // The callback gets the edited text, which is "Gate" after the setText below.
        XMPromptDlg.onShowEditDialog(activity, "Rename device", "Front gate camera",
                text -> System.out.println("edit: new name " + text));
        dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.et_input)).setText("Gate");
        frames.add(screen(activity, dlg));
        dlg.findViewById(R.id.btn_positive).performClick();

        label.setText("6. onShowItemListDialog");
        // Returns the dialog; clicking the recycler's second child below picks position 1, "Sub
        // stream", and the callback prints it.
        dlg = XMPromptDlg.onShowItemListDialog(activity, "Stream", "Pick the stream to play", Arrays.asList("Main stream", "Sub stream", "Audio only"),
                0, 0, (parent, view, position, id) -> System.out.println("item list: picked " + position + " " + ((TextView) view).getText()), null);
        frames.add(screen(activity, dlg));
        ((RecyclerView) dlg.findViewById(R.id.rv_item_list)).getChildAt(1).performClick();
        System.out.println("item list: showing after the click " + dlg.isShowing());

        label.setText("7. XDlg progress");
        // XDlg's progress and dismiss calls are static and act on the dialog shown here.
        XDlg xdlg = XDlg.showProgressBar(activity, "Firmware upgrade", "Downloading", "40%", "Stop", null);
        // Secondary progress is set before the capture, so the bar shows 60.
        XDlg.setSecondaryProgress(60);
        frames.add(screen(activity, xdlg));
        XDlg.Dismiss();
        System.out.println("XDlg: showing after Dismiss " + xdlg.isShowing());

        label.setText("8. UpdateTipDialog");
        // The update tip is built and shown by hand, and its listener prints whichever of the two
        // buttons is clicked.
        UpdateTipDialog tip = new UpdateTipDialog(activity);
        tip.setTitle("New firmware V2.1");
        tip.addContent(Arrays.asList("Faster start-up", "Better night picture", "Bug fixes"));
        tip.setContentTipEnable(true);
        tip.setNagetiveButton("Later");
        tip.setPositiveButton("Update");
        tip.setOnUpdateDialogClickListener(new UpdateTipDialog.OnUpdateDialogClickListener() {
            public void OnCanel() { System.out.println("update tip: Later"); }
            public void OnCommit() { System.out.println("update tip: Update"); }
        });
        tip.show();
        dlg = ShadowDialog.getLatestDialog();
        frames.add(screen(activity, dlg));
        dlg.findViewById(R.id.positive_button).performClick();

        label.setText("9. onShowErrorDlg");
        // This is the last screen, and the error dialog is left showing.
        XMPromptDlg.onShowErrorDlg(activity, "Login failed (-11301)", null, false);
        frames.add(screen(activity, ShadowDialog.getLatestDialog()));

        // All frames take the first one's size. Frame i = 4 lands in column 4 % 3 = 1 and row 4 /
        // 3 = 1, that is at (w + 10, h + 10); three frames plus two 10 px gaps make the sheet 3w +
        // 20 wide.
        int w = frames.get(0).getWidth(), h = frames.get(0).getHeight();
        Bitmap sheet = Bitmap.createBitmap(3 * w + 20, 3 * h + 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        // The gray shows only in the gaps between frames.
        canvas.drawColor(Color.GRAY);
        for (int i = 0; i < frames.size(); i++) {
            canvas.drawBitmap(frames.get(i), (i % 3) * (w + 10), (i / 3) * (h + 10), null);
        }
        try (FileOutputStream out = new FileOutputStream("target/library-example.png")) {
            sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("dialogs: " + frames.size() + " screens written to target/library-example.png");
    }

    /** The activity's window with the dialog's window over it, centred on a dimmed screen. */
    private static Bitmap screen(Activity activity, Dialog dialog) {
        // Idling 50 ms lets pending layout and posted work finish before anything is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View back = activity.getWindow().getDecorView(), front = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        back.draw(canvas);
        // Black at alpha 0x99, 153 of 255 or about 60 %, dims the activity under the dialog.
        canvas.drawColor(0x99000000);
        // Centres the dialog: an 800 px wide back and a 600 px wide dialog shift it 100 px to the
        // right.
        canvas.translate((back.getWidth() - front.getWidth()) / 2f, (back.getHeight() - front.getHeight()) / 2f);
        front.draw(canvas);
        return bitmap;
    }
}
