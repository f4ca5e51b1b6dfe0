/*
 * Robolectric tests of two dialog widgets. XDlg is driven through its static show methods and
 * setters, which act on the dialog currently shown, and a newer XDlg dialog replaces the one
 * before it. UpdateTipDialog is built, given content and shown, then checked for its list rows,
 * the per-row tip switch, the press overlay on the positive button and its two callbacks.
 */
package com.xm.ui.widget.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import demo.xm.com.libxmfunsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressAndUpdateDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A fresh resumed activity for each test, for the dialogs to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void progressDialogShowsTextsAndProgressUntilDismissed() {
        List<String> clicks = new ArrayList<>();
        // XDlg holds the shown dialog statically, so the static setters below act on it.
        XDlg dlg = XDlg.showProgressBar(activity, "Upgrade", "Downloading", "10%", "Stop", v -> clicks.add("stop"));
        View root = dlg.getWindow().getDecorView();
        assertTrue(dlg.isShowing());
        assertEquals("Upgrade", text(root, R.id.dlg_title));
        assertEquals("Downloading", text(root, R.id.dlg_msg1));
        assertEquals("10%", text(root, R.id.dlg_msg2));
        assertEquals("Stop", text(root, R.id.dlg_btn));
        ProgressBar bar = root.findViewById(R.id.progressBar1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar reads 75 after these two calls rather than the 50 passed in, so the value comes
        // from XDlg's own mapping of total and count.
        XDlg.setProgressTotal(200);
        XDlg.setSecondaryProgress(50);
        assertEquals(75, bar.getSecondaryProgress());
        root.findViewById(R.id.dlg_btn).performClick();
        assertEquals(List.of("stop"), clicks);
        // Dismiss takes no dialog argument and closes the current one.
        XDlg.Dismiss();
        assertFalse(dlg.isShowing());
        // Updates after dismissal leave the closed dialog's text unchanged.
        XDlg.setProgressState("late");
        assertEquals("Downloading", text(root, R.id.dlg_msg1));
        // This form has no button.
        root = XDlg.show(activity, "Wait", "a", "b").getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.dlg_btn).getVisibility());
        root = XDlg.showNoProgressBar(activity, "Done", "ok", "Close", null).getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.progressBar1).getVisibility());
        // Only one dialog is still showing, so each new XDlg dialog closed the one before it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void updateTipDialogListsContentAndEachButtonClosesIt() {
        List<String> calls = new ArrayList<>();
        // The title and contents are set before show; each addContent becomes one list row.
        UpdateTipDialog tip = new UpdateTipDialog(activity);
        tip.setTitle("New firmware");
        tip.addContent("Faster start");
        tip.addContent("Night mode");
        tip.setOnUpdateDialogClickListener(new UpdateTipDialog.OnUpdateDialogClickListener() {
            public void OnCanel() { calls.add("cancel"); }
            public void OnCommit() { calls.add("commit"); }
        });
        tip.show();
        // Advancing the looper lets the ListView lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dlg = ShadowDialog.getLatestDialog();
        View root = dlg.getWindow().getDecorView();
        assertEquals("New firmware", text(root, R.id.dlg_top_title));
        ListView list = root.findViewById(R.id.dlg_content_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Night mode", text(list.getChildAt(1), R.id.dlg_content_item_text));
        // The per-row tip stays hidden until setContentTipEnable(true) and a relayout.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.dlg_content_tip).getVisibility());
        tip.setContentTipEnable(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.dlg_content_tip).getVisibility());

        View positive = root.findViewById(R.id.positive_button);
        // Pressing the positive button shows its overlay; a cancelled touch hides it again without
        // a click.
        positive.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.positive_button_overlay).getVisibility());
        positive.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.positive_button_overlay).getVisibility());

        // Clicking the negative button closes the dialog and calls OnCanel once.
        root.findViewById(R.id.nagative_button).performClick();
        assertFalse(dlg.isShowing());
        assertEquals(List.of("cancel"), calls);
        tip.show();
        // The positive view from the first show is clicked after the second show, so the dialog
        // reuses its views; it closes and calls OnCommit.
        positive.performClick();
        assertFalse(dlg.isShowing());
        assertEquals(List.of("cancel", "commit"), calls);
    }
}
