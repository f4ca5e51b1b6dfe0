/*
 * Builds and shows modal prompts: alert dialogs with one, two or three buttons, a timed
 * auto-dismiss alert, a wrapper for any content view, a text-entry dialog, a device password retry
 * dialog and a list picker. Most text alerts go through the same steps: isRepeatedShow records a
 * timestamp keyed by the title, XUtils.isTopActivity must pass, then a MyAlertDialog is configured
 * and every button and dismiss path calls removeShowRecord. The shared static map lastShowTimes
 * therefore holds one entry per prompt that is open or was recently asked for, and haveDlgShow
 * reports whether it is non-empty. Exceptions while building a dialog are printed and swallowed,
 * so callers get no dialog and, where a value is returned, null.
 */
package com.xm.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.basic.G;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.sdk.bean.StringUtils;
import com.lib.sdk.struct.SDBDeviceInfo;
import com.manager.device.config.PwdErrorManager;
import com.utils.XUtils;
import com.xm.ui.base.APP;
import com.xm.ui.widget.dialog.EditDialog;
import com.xm.ui.widget.dialog.MyAlertDialog;

import demo.xm.com.libxmfunsdk.R;

import java.util.HashMap;
import java.util.List;

/**
 * Every entry point is static and holds no instance state; the two instance overrides do nothing.
 */
public class XMPromptDlg extends BaseDlg {
	/**
	 * Shows an error prompt with cancel and confirm buttons, plus a feedback button when tsClick
	 * is given; closeAct makes dismissal finish mActivity.
	 */
	public static final void onShowErrorDlg(final Activity mActivity, final String title, final Class<?> tsClick, final boolean closeAct) {
		// Suppressed when the same title was asked for within the last five seconds and has not
		// been dismissed since.
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			// The record made by isRepeatedShow is already in place here, so returning early
			// leaves that entry until five seconds pass or it is removed.
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setNegativeButton(FunSDK.TS("cancel"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setPositiveButton(FunSDK.TS("confirm"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			// Every way the dialog closes passes through here, so the activity finish and the
			// record removal happen whichever button was used.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// The activity is left open when StringUtils.contrast matches its simple class
					// name against "a".
					if (closeAct && !StringUtils.contrast(mActivity.getClass().getSimpleName(), "a")) {
						mActivity.finish();
					}
					removeShowRecord(title);
				}
			});
			// The feedback button exists only when a target activity class is supplied.
			if (tsClick != null) {
				dlg.setCenterButton(FunSDK.TS("feedback_title"), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dlg.dismiss();
						removeShowRecord(title);
						// The Intent is built with APP.CurActive() as its context but started from
						// mActivity.
						mActivity.startActivity(new Intent(APP.CurActive(), tsClick));
					}
				});
			}
			dlg.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
     * 使用此方法 直接传message id 进行下一次消息的发送
     */
	public static final PasswordErrorDlg onShowPasswordErrorDialog(final Activity mActivity, final SDBDeviceInfo devInfo, final int msgId, final PwdErrorManager.OnRepeatSendMsgListener listener) {
		// With no title and cancelable set to true, this forwards to the six-argument overload,
		// which in turn uses focus 0 and a hidden user field.
		return onShowPasswordErrorDialog(mActivity, devInfo, msgId, null, listener, true);
	}


	/**
	 * Maps each shown prompt's key (a title String, a Spanned title or an SDBDeviceInfo) to the
	 * millisecond time it was last requested; keys match by equals.
	 */
	private static HashMap<Object, Long> lastShowTimes = new HashMap<Object, Long>();
	/**
     * 移除显示记录
     *
     * @param handler
     */
	private static void removeShowRecord(Object handler) {
		if (lastShowTimes != null) {
			synchronized (lastShowTimes) {
				// Removing an absent key is a no-op, so a button handler and the dismiss listener
				// can both call this for the same dialog.
				if (lastShowTimes.containsKey(handler)) {
					lastShowTimes.remove(handler);
				}
			}
		}
	}

	/**
     * 是否在5秒内重复显示，不重复时记录本次显示时间
     *
     * @param handler
     * @return true 重复
     */
	private static boolean isRepeatedShow(Object handler) {
		if (lastShowTimes != null) {
			synchronized (lastShowTimes) {
				// A key that was removed on dismiss is not found here, so a prompt may show again
				// at once after it closes.
				if (lastShowTimes.containsKey(handler)) {
					long lastShowTime = lastShowTimes.get(handler);
					// Example: recorded at 10000 ms, asked again at 14000 ms gives 4000 <= 5000,
					// so it returns true; asked at 15001 ms gives 5001, so it falls through.
					if ((System.currentTimeMillis() - lastShowTime) <= 5 * 1000) {
						return true;
					}
				}
			}
			// Whenever the call is not a repeat, the timestamp is stored or overwritten with now,
			// which restarts the five-second window.
			lastShowTimes.put(handler, System.currentTimeMillis());
		}
		return false;
	}

	/**
     * 是否有弹框显示
     */
	public static boolean haveDlgShow() {
		// True while any record exists, including records for prompts that passed isRepeatedShow
		// but never opened; those last until five seconds pass and a later call for the same key
		// overwrites them, or until removeShowRecord is called.
		if (lastShowTimes != null) {
			synchronized (lastShowTimes) {
				if (!lastShowTimes.isEmpty()) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Single-button prompt with the library's OK label; the listener runs before the dialog is
	 * dismissed and its record is removed.
	 */
	public static final void onShow(final Context mActivity, final String title, final View.OnClickListener listener, final boolean isCancelable) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			// isCancelable controls whether back or an outside touch can close it; either way the
			// dismiss listener clears the record.
			dlg.setCancelable(isCancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two-button prompt that counts down and closes itself; both labels and listeners come from
	 * the caller.
	 */
	public static final void onShowAndAutoDismiss(final Context mActivity, final String title, final String negative, final String positive, final long autoDismissTime , final View.OnClickListener negativeListener, final View.OnClickListener positiveListener) {
		if (isRepeatedShow(title)) {
			return;
		}
		// A non-positive time aborts after isRepeatedShow has already recorded the title, so the
		// same title is suppressed for the next five seconds.
		if(autoDismissTime <= 0) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setNegativeButton(negative, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setPositiveButton(positive, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(positiveListener != null){
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			// Not cancelable, so it closes only through a button or the countdown, and each of
			// those ends in the dismiss listener.
			dlg.setCancelable(false);
			// The countdown length is passed through unchanged to MyAlertDialog.
			dlg.showCancelCountDown(autoDismissTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two-button prompt with caller-supplied labels; each listener runs before its dismissal.
	 */
	public static final void onShow(final Context mActivity, final String title, final String negative, final String positive, final View.OnClickListener negativeListener, final View.OnClickListener positiveListener, final boolean isCancelable) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setNegativeButton(negative, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setPositiveButton(positive, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(positiveListener != null){
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(isCancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the previous overload with cancelable fixed to true.
	 */
	public static final void onShow(final Context mActivity, final String title, final String negative, final String positive, final View.OnClickListener negativeListener, final View.OnClickListener positiveListener) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setNegativeButton(negative, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setPositiveButton(positive, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(positiveListener != null){
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single OK-button prompt that is always cancelable.
	 */
	public static final void onShow(final Context mActivity, final String title, final View.OnClickListener listener) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK and cancel labels come from library string resources; the listener on each button runs
	 * before its dismissal.
	 */
	public static final void onShow(final Context mActivity, final String title, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener, final boolean isCancelable) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setNegativeButton(mActivity.getString(R.string.libfunsdk_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(isCancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always cancelable; its dismiss listener also calls dismiss on the dialog it receives before
	 * clearing the record.
	 */
	public static final void onShow(Context mActivity, String title, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setNegativeButton(mActivity.getString(R.string.libfunsdk_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Same OK and cancel prompt with the title text aligned by txtGravity, a Gravity constant
	 * passed through to MyAlertDialog.
	 */
	public static final void onShow(Context mActivity, String title, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener, int txtGravity) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setNegativeButton(mActivity.getString(R.string.libfunsdk_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(true);
			// Applied after the buttons and cancelable flag are set.
			dlg.setTitleGravity(txtGravity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the checkbox state from the last negative click of the "not again" prompt; it is
	 * shared by every such prompt and is set before the caller's listener runs, so that listener
	 * can read it.
	 */
	public static boolean mNotAgainIsChecked=false;
	/**
	 * 显示 隐藏确认 弹窗
	 * @param mActivity
	 * @param title
	 * @param negative
	 * @param colorRes 按钮文字颜色资源 id
	 * @param notAgainVisible
	 * @param nonAgainTxt
	 * @param listener
	 */
	public static final void onShow(final Context mActivity, final String title, final String negative, int colorRes, final int notAgainVisible, final String nonAgainTxt, final View.OnClickListener listener) {
		// Prompt with only a negative button and a "not again" checkbox whose visibility and text
		// come from notAgainVisible and nonAgainTxt.
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			// colorRes is a color resource id; it is resolved once and used for both button text
			// colors.
			dlg.setButtonTextColor(mActivity.getResources().getColor(colorRes), mActivity.getResources().getColor(colorRes));
			// The positive button is hidden, so the caller-labeled negative button is the only
			// button.
			dlg.HidePositiveButton();
			dlg.setNotAgainVisibility(notAgainVisible, nonAgainTxt);
			dlg.setNegativeButton(negative, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Read on click, before dismissal; closing by back or an outside touch leaves
					// the field unchanged.
					mNotAgainIsChecked = dlg.isNotAgainChecked();
					if (listener != null) {
						listener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Three-button prompt: OK, cancel, and a centre button with a translated label, each calling
	 * its own optional listener and then dismissing.
	 */
	public static final void onShow(final Context mActivity, final String title, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener, final View.OnClickListener neutralListener) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setNegativeButton(mActivity.getString(R.string.libfunsdk_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			// The middle button is labeled from FunSDK.TS("TR_Never_Show"); what it does is up to
			// neutralListener.
			dlg.setCenterButton(FunSDK.TS("TR_Never_Show"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (neutralListener != null) {
						neutralListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a view at its layout size, cancelable and with no dismiss callback.
	 */
	public static Dialog onShow(Context context, View contentView) {
		return onShow(context, contentView, 0, 0, true, null);
	}

	/**
	 * Wraps a view at its layout size with the caller's cancelable flag and dismiss callback.
	 */
	public static Dialog onShow(final Context mActivity, final View contentView, boolean isCancelable, DialogInterface.OnDismissListener listener) {
		return onShow(mActivity, contentView, 0, 0, isCancelable, listener);
	}

	/**
	 * Shows contentView in a transparent-background dialog and returns it, or null when the
	 * context is not on top or an exception occurs.
	 */
	public static Dialog onShow(final Context context, final View contentView, final int width, final int height, boolean cancelable,
	                            final DialogInterface.OnDismissListener listener) {
		try {
			if (!XUtils.isTopActivity(context)) {
				return null;
			}
			final Dialog dialog = new Dialog(context, R.style.custom_dialog);
			dialog.setContentView(contentView);
			Window window = dialog.getWindow();
			// Zero means keep the window's own size for that dimension; width 600 with height 0
			// centres the window and sets only lp.width to 600.
			if (width != 0 || height != 0) {
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.CENTER;
				if (width != 0) {
					lp.width = width;
				}
				if (height != 0) {
					lp.height = height;
				}
				window.setAttributes(lp);
			}
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// The dismiss listener and cancelable flag are set after show(), on the already
			// visible dialog.
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The caller's listener runs first; afterwards the views of contentView's
					// parent are removed, which detaches contentView so it can be given to another
					// dialog.
					if (listener != null) {
						listener.onDismiss(dialog);
					}
					((ViewGroup) contentView.getParent()).removeAllViews();
				}
			});
			dialog.setCancelable(cancelable);
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent msgContent) {
		return 0;
	}

	@Override
	public void onClick(View v) {

	}

    /**
     * Edit dialog with no dismiss callback.
     */
    public static final void onShowEditDialog(final Context mActivity, final String title, final String content, final EditDialog.OnEditContentListener resultListener) {
        onShowEditDialog(mActivity, title, content, resultListener, null);
    }


    /**
     * Uses the instance from EditDialog.getInstance, pre-filled with title and content; this path
     * has no repeat check and no top-activity check.
     */
    public static final void onShowEditDialog(final Context mActivity, final String title, final String content, final EditDialog.OnEditContentListener resultListener, final EditDialog.OnDismissListener dismissListener) {
		final EditDialog editDlg = EditDialog.getInstance(mActivity);
		if (editDlg != null) {
			editDlg.setTitle(title);
			editDlg.setInputText(content);
		}
		editDlg.setNegativeButton(new View.OnClickListener(){
			public void onClick(View v) {
				// Cancel dismisses with true as well, so a dismiss listener sees the same flag for
				// both buttons.
				editDlg.dismiss(true);
			}
		});
		editDlg.setPositiveButton(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is read after dismiss(true), then handed to resultListener.
				editDlg.dismiss(true);
				String content = editDlg.getInputText();
				if(resultListener!=null){
					resultListener.onResult(content);
				}
			}
		});
        // Forwards the dismiss event and its isSkip flag only when a listener was supplied.
        editDlg.setOnDismissListener(new EditDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, boolean isSkip) {
				if(dismissListener!=null) {
					dismissListener.onDismiss(dialog,isSkip);
				}
            }
        });
		editDlg.setCancelable(true);
		editDlg.show();
	}

	/**
	 * Same as the String two-button overload but with styled text; the Spanned object is the
	 * repeat-check key, so matching depends on its equals.
	 */
	public static final void onShow(Context mActivity, Spanned title, final String negative, final String positive, final View.OnClickListener negativeListener, final View.OnClickListener positiveListener, final boolean isCancelable) {
		if (isRepeatedShow(title)) {
			return;
		}
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setNegativeButton(negative, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setPositiveButton(positive, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(positiveListener != null){
						positiveListener.onClick(v);
					}
					dlg.dismiss();
					removeShowRecord(title);
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeShowRecord(title);
				}
			});
			dlg.setCancelable(isCancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK and cancel prompt with no repeat check and no record, so it can be shown any number of
	 * times at once and does not affect haveDlgShow.
	 */
	public static final void onShowMoreDlg(final Context mActivity, final String title, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener) {
		try {
			if (!XUtils.isTopActivity(mActivity)) {
				return;
			}
			final MyAlertDialog dlg = new MyAlertDialog(mActivity);
			dlg.setTitle(title);
			dlg.setPositiveButton(mActivity.getString(R.string.libfunsdk_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						positiveListener.onClick(v);
					}
					dlg.dismiss();
				}
			});
			dlg.setNegativeButton(mActivity.getString(R.string.libfunsdk_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
					dlg.dismiss();
				}
			});
			// Closing does nothing extra; the dialog is not cancelable, so only the two buttons
			// close it.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
			dlg.setCancelable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards with no title, focus 0 and a hidden user field.
	 */
	public static final PasswordErrorDlg onShowPasswordErrorDialog(final Activity mActivity, final SDBDeviceInfo devInfo, final int msgId, final PwdErrorManager.OnRepeatSendMsgListener listener, final boolean isCancelable) {
		return onShowPasswordErrorDialog(mActivity, devInfo, msgId, null, listener, isCancelable);
	}

	/**
	 * Fills in focus 0 and a hidden user field; with the field hidden the stored or default user
	 * name is preset.
	 */
	public static final PasswordErrorDlg onShowPasswordErrorDialog(final Activity mActivity, final SDBDeviceInfo devInfo, final int msgId, final String title, final PwdErrorManager.OnRepeatSendMsgListener listener, final boolean isCancelable) {
		return onShowPasswordErrorDialog(mActivity, devInfo, msgId, title, 0, false, listener, isCancelable);
	}

	/**
	 * 显示设备密码错误弹框，确认后保存本地用户名和密码，并用 msgId 重新发送消息
	 *
	 * @param mActivity
	 * @param devInfo
	 * @param msgId
	 * @param title
	 * @param etDevIdFocus
	 * @param etDevUserVisibil
	 * @param listener
	 * @param isCancelable
	 */
	public static final PasswordErrorDlg onShowPasswordErrorDialog(final Activity mActivity, final SDBDeviceInfo devInfo, final int msgId, final String title, final int etDevIdFocus, final boolean etDevUserVisibil, final PwdErrorManager.OnRepeatSendMsgListener listener, final boolean isCancelable) {
		try {
			// Keyed by the device info object rather than a title, so the same device gets at most
			// one prompt per window.
			if (isRepeatedShow(devInfo)) {
				return null;
			}
			if (!XUtils.isTopActivity(mActivity)) {
				return null;
			}
			final PasswordErrorDlg dlg = new PasswordErrorDlg(mActivity);
			dlg.setInputText("");
			// The device field shows the name from st_1_Devname; the MAC from st_0_Devmac is used
			// for the local credential lookup and store.
			dlg.setDevId(G.ToString(devInfo.st_1_Devname));
			if (title != null) {
				dlg.setTitle(title);
			}
			dlg.setTipsClickable(null, "");
			dlg.setEditTextFocus(etDevIdFocus);
			dlg.setEtDevUserVisibility(etDevUserVisibil);
			// When the user field is hidden or etDevIdFocus is 2, the user name stored locally for
			// this MAC is preset, or "admin" when none is stored; otherwise both fields start
			// blank.
			if (!etDevUserVisibil || etDevIdFocus == 2) {
				String defUserName = FunSDK.DevGetLocalUserName(G.ToString(devInfo.st_0_Devmac));
				if (XUtils.isEmpty(defUserName)) {
					defUserName = "admin";
				}
				dlg.setUserName(defUserName);
				dlg.setPwd("");
			} else {
				dlg.setUserName("");
				dlg.setPwd("");
			}
			dlg.setNegativeButton(new View.OnClickListener() {
				public void onClick(View v) {
					// Positive always dismisses with true, negative with isCancelable; the
					// dismiss listener below finishes the activity only when isSkip is false.
					dlg.dismiss(isCancelable);
					removeShowRecord(devInfo);
				}
			});
			dlg.setPositiveButton(new View.OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss(true);
					// getInputText gives the user name and getUserInputText the password here; a
					// blank password skips the store but msgId is still resent.
					String strUser = dlg.getInputText();
					String strPwd = dlg.getUserInputText();
					if (!TextUtils.isEmpty(strPwd)) {
						FunSDK.DevSetLocalPwd(G.ToString(devInfo.st_0_Devmac), strPwd, strUser);
					}
					if (listener != null) {
						// The caller resends msgId through this listener, presumably with the
						// stored credentials.
						listener.onSendMsg(msgId);
					}
					removeShowRecord(devInfo);
				}
			});
			dlg.setOnDismissListener(new PasswordErrorDlg.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog, boolean isSkip) {
					// Because positive dismisses with true, confirming never finishes the
					// activity; cancelling finishes it only when isCancelable is false, again
					// unless the class name check against "a" matches.
					if (!isSkip && !StringUtils.contrast(mActivity.getClass().getSimpleName(), "a")) {
						mActivity.finish();
					}
					removeShowRecord(devInfo);
				}
			});
			dlg.setCancelable(isCancelable);
			dlg.show();
			// The dialog is returned after show() so the caller can keep or close it; null means
			// it was suppressed or failed.
			return dlg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * List picker: inflates a RecyclerView layout, fills it with listData and shows it in a
	 * transparent-background dialog.
	 */
	public static Dialog onShowItemListDialog(Context context, String title, String content, List<String> listData, int width, int height
			, AdapterView.OnItemClickListener listener, DialogInterface.OnDismissListener dismissListener) {
		try {
			if (!XUtils.isTopActivity(context)) {
				return null;
			}
            LayoutInflater inflater = LayoutInflater.from(context);
			View contentView = inflater.inflate(R.layout.funsdk_layout_dlg_item_list, null);
			RecyclerView recyclerView = contentView.findViewById(R.id.rv_item_list);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			recyclerView.setLayoutManager(layoutManager);
			ItemListAdapter adapter = new ItemListAdapter();
			adapter.setData(listData);
			recyclerView.setAdapter(adapter);

			final Dialog dialog = new Dialog(context, R.style.custom_dialog);
			dialog.setContentView(contentView);
			Window window = dialog.getWindow();
			// Unlike the content-view onShow, once either dimension is non-zero both are assigned,
			// so a zero here is written into the layout params as is.
			if (width != 0 || height != 0) {
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.CENTER;
				lp.width = width;
				lp.height = height;
				window.setAttributes(lp);
			}
			window.setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
			// The caller's dismiss listener is attached directly and sees every close, including
			// the positive button and item taps.
			dialog.setOnDismissListener(dismissListener);
			contentView.findViewById(R.id.tv_dialog_positive).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			// A tap forwards the position to the caller and then closes the dialog.
			adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if(listener!=null){
						listener.onItemClick(adapterView, view, position, id);
					}
					dialog.dismiss();
				}
			});
			// The tip line is made visible only for non-empty content; otherwise the layout's own
			// visibility is kept.
			if(!StringUtils.isStringNULL(content)){
				contentView.findViewById(R.id.tv_dialog_tip).setVisibility(View.VISIBLE);
				((TextView)contentView.findViewById(R.id.tv_dialog_tip)).setText(content);
			}
			((TextView)contentView.findViewById(R.id.tv_dialog_title)).setText(title);
			// The title is set after show(), so it updates the visible dialog.
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
