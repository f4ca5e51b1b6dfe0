/*
 * Robolectric tests of the XMPromptDlg static helpers, with each test on a plain resumed Activity.
 * The tests run the prompt, error, auto-dismiss, not-again, password, edit, item-list and
 * custom-content dialogs and check their texts, which buttons are visible, their callbacks and
 * whether they close. They also check two limits the helpers keep: nothing shows for an activity
 * that is not in front, and a title shown once is held back for five seconds. That second limit
 * lives in the private static lastShowTimes map, which setUp reaches by reflection.
 */
package com.xm.ui.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lib.FunSDK;
import com.lib.sdk.struct.SDBDeviceInfo;

import demo.xm.com.libxmfunsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XMPromptDlgTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private Map<Object, Long> times;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // lastShowTimes is private and static, so it is read by reflection; clearing it stops
        // shows in earlier tests from holding back titles here.
        Field f = XMPromptDlg.class.getDeclaredField("lastShowTimes");
        f.setAccessible(true);
        // The test keeps the live map so it can backdate an entry later.
        times = (Map<Object, Long>) f.get(null);
        times.clear();
        // setup() leaves the activity resumed, which the dialogs need in order to show.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due by then; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void promptShowsOnceUntilClosedAndRunsItsButton() {
        List<String> clicks = new ArrayList<>();
        // This five-argument form shows both buttons with the labels asserted below.
        XMPromptDlg.onShow(activity, "Save?", v -> clicks.add("ok"), v -> clicks.add("cancel"), true);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Save?", text(dlg, R.id.tv_title));
        assertEquals("OK", text(dlg, R.id.btn_positive));
        assertEquals("Cancel", text(dlg, R.id.btn_negative));
        assertTrue(XMPromptDlg.haveDlgShow());
        // A second prompt opens nothing while the first is still showing.
        XMPromptDlg.onShow(activity, "Save?", v -> clicks.add("again"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dlg.findViewById(R.id.btn_negative).performClick();
        // Only the cancel listener ran.
        assertEquals(List.of("cancel"), clicks);
        assertFalse(dlg.isShowing());
        assertFalse(XMPromptDlg.haveDlgShow());
        // After a close the same title shows at once, with no waiting period.
        XMPromptDlg.onShow(activity, "Save?", v -> clicks.add("again"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals(List.of("cancel", "again"), clicks);
    }

    @Test
    public void nothingShowsForAnActivityNotInFrontAndTheTitleWaitsFiveSeconds() {
        // Pausing puts the activity out of front; each entry point then shows nothing, and those
        // that return a dialog give null.
        controller.pause();
        XMPromptDlg.onShow(activity, "Hidden", null);
        assertNull(XMPromptDlg.onShowItemListDialog(activity, "t", null, List.of("a"), 0, 0, null, null));
        assertNull(XMPromptDlg.onShowPasswordErrorDialog(activity, new SDBDeviceInfo(), 1, null));
        assertNull(XMPromptDlg.onShow(activity, new TextView(activity)));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        controller.resume();
        // The same title is still held back after resuming, which is the five-second wait the test
        // name refers to.
        XMPromptDlg.onShow(activity, "Hidden", null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Backdating the entry by 5001 ms puts it just past five seconds, so the next call shows.
        times.put("Hidden", System.currentTimeMillis() - 5001);
        XMPromptDlg.onShow(activity, "Hidden", null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void errorDialogFinishesTheActivityOnDismissalOnlyWithCloseAct() {
        // With no target class and false there is no centre button, and dismissal leaves the
        // activity running.
        XMPromptDlg.onShowErrorDlg(activity, "Login failed", null, false);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Login failed", text(dlg, R.id.tv_title));
        assertEquals(View.GONE, dlg.findViewById(R.id.btn_center).getVisibility());
        dlg.cancel();
        // idle(0) runs the dismissal work posted to the looper before the check.
        idle(0);
        assertFalse(activity.isFinishing());
        // With a target class and true, the centre button starts that activity and finishes this
        // one.
        XMPromptDlg.onShowErrorDlg(activity, "Login failed", Activity.class, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).performClick();
        idle(0);
        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(XMPromptDlg.haveDlgShow());
    }

    @Test
    public void autoDismissDialogClosesAfterItsTime() {
        // The dialog closes itself after 3000 ms; the 2000 ms and 1100 ms steps fall either side
        // of that mark.
        XMPromptDlg.onShowAndAutoDismiss(activity, "Reconnect?", "No", "Yes", 3000, null, null);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Yes", text(dlg, R.id.btn_positive));
        idle(2000);
        assertTrue(dlg.isShowing());
        idle(1100);
        assertFalse(dlg.isShowing());
        assertFalse(XMPromptDlg.haveDlgShow());
        XMPromptDlg.onShowAndAutoDismiss(activity, "Retry?", "No", "Yes", 0, null, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void notAgainDialogReportsTheBox() {
        boolean[] seen = {false};
        // This form hides the positive button and shows a not-again box with the given label; the
        // listener reads the static mNotAgainIsChecked when it is clicked.
        XMPromptDlg.onShow(activity, "Tip", "Got it", android.R.color.black, View.VISIBLE, "Not again",
                v -> seen[0] = XMPromptDlg.mNotAgainIsChecked);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dlg.findViewById(R.id.btn_positive).getVisibility());
        CheckBox box = dlg.findViewById(R.id.cb_not_again);
        assertEquals("Not again", box.getText().toString());
        // Ticking the box sets mNotAgainIsChecked before the click reads it.
        box.performClick();
        dlg.findViewById(R.id.btn_negative).performClick();
        assertTrue(seen[0]);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void passwordDialogStoresThePasswordAndResendsTheMessage() {
        SDBDeviceInfo dev = new SDBDeviceInfo();
        // The info fields are byte arrays, so the strings are stored as bytes.
        dev.st_0_Devmac = "MAC-1".getBytes();
        dev.st_1_Devname = "Gate cam".getBytes();
        List<Integer> sent = new ArrayList<>();
        // 42 is a message id the dialog hands back through sent after a confirmed entry.
        PasswordErrorDlg dlg = XMPromptDlg.onShowPasswordErrorDialog(activity, dev, 42, "Login", 0, true, sent::add, true);
        assertEquals("Login", text(dlg, R.id.tv_title));
        assertEquals("Gate cam", text(dlg, R.id.tv_dev_id));
        ((EditText) dlg.findViewById(R.id.et_input)).setText("bob");
        ((EditText) dlg.findViewById(R.id.et_pwd)).setText("s3cret");
        // Confirming stores the user name for the device's MAC and sends the message id back; the
        // activity stays open.
        dlg.findViewById(R.id.btn_positive).performClick();
        idle(0);
        assertFalse(dlg.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("bob", FunSDK.DevGetLocalUserName("MAC-1"));
        assertEquals(List.of(42), sent);
        // This overload with false hides the user-name field and fills it from the stored name.
        dlg = XMPromptDlg.onShowPasswordErrorDialog(activity, dev, 7, "Retry login", sent::add, false);
        assertEquals("Retry login", text(dlg, R.id.tv_title));
        assertEquals(View.GONE, dlg.findViewById(R.id.et_input).getVisibility());
        assertEquals("bob", dlg.getInputText());
        // Cancelling finishes the activity and does not send 7.
        dlg.findViewById(R.id.btn_negative).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertEquals(List.of(42), sent);
    }

    @Test
    public void editDialogHandsBackTheTypedText() {
        List<String> out = new ArrayList<>();
        boolean[] skip = {false};
        // The skip listener gets the dialog and a flag; the confirm path is expected to report
        // true.
        XMPromptDlg.onShowEditDialog(activity, "Rename", "Cam 1", out::add, (d, isSkip) -> skip[0] = isSkip);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Rename", text(dlg, R.id.tv_title));
        EditText input = dlg.findViewById(R.id.et_input);
        assertEquals("Cam 1", input.getText().toString());
        input.setText("Yard");
        // Confirming passes on the edited text, not the initial one.
        dlg.findViewById(R.id.btn_positive).performClick();
        idle(0);
        assertEquals(List.of("Yard"), out);
        assertFalse(dlg.isShowing());
        assertTrue(skip[0]);
    }

    @Test
    public void itemListAndContentDialogs() {
        List<Integer> picked = new ArrayList<>();
        Dialog dlg = XMPromptDlg.onShowItemListDialog(activity, "Channel", "Pick one", List.of("Main", "Sub", "Audio"),
                0, 0, (p, v, pos, id) -> picked.add(pos), null);
        // Lets the RecyclerView lay out its rows before they are counted.
        idle(100);
        RecyclerView rv = dlg.findViewById(R.id.rv_item_list);
        assertEquals(3, rv.getChildCount());
        assertEquals("Sub", ((TextView) rv.getChildAt(1)).getText().toString());
        assertEquals("Channel", text(dlg, R.id.tv_dialog_title));
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.tv_dialog_tip).getVisibility());
        assertEquals("Pick one", text(dlg, R.id.tv_dialog_tip));
        // Tapping a row reports its position and closes the dialog.
        rv.getChildAt(1).performClick();
        assertEquals(List.of(1), picked);
        assertFalse(dlg.isShowing());
        // A null tip hides the tip view.
        dlg = XMPromptDlg.onShowItemListDialog(activity, "Channel", null, List.of("Main"), 0, 0, null, null);
        assertEquals(View.GONE, dlg.findViewById(R.id.tv_dialog_tip).getVisibility());
        dlg.findViewById(R.id.tv_dialog_positive).performClick();
        assertFalse(dlg.isShowing());

        TextView content = new TextView(activity);
        boolean[] dismissed = {false};
        // The content dialog puts the given view into its window.
        dlg = XMPromptDlg.onShow(activity, content, true, d -> dismissed[0] = true);
        assertTrue(dlg.isShowing());
        assertNotNull(content.getParent());
        dlg.dismiss();
        // idle(0) lets the dismissal work run; afterwards the listener has fired and the content
        // view is detached again.
        idle(0);
        assertTrue(dismissed[0]);
        assertNull(content.getParent());
    }
}
