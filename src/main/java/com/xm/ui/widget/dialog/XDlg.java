/*
 * Shows one progress-style dialog at a time through static methods. show builds a fresh dialog,
 * inflates its layout and stores the dialog and its child views in static fields, which the other
 * static setters then update. Calling show again dismisses the previous dialog first, and Dismiss
 * closes the current one and clears the reference. Most setters do nothing while no dialog is
 * held, but setButton and setProgress use the stored views directly.
 */
package com.xm.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import demo.xm.com.libxmfunsdk.R;

public class XDlg extends Dialog
{
	private Context context;

	private static XDlg instance = null;
	private static TextView stateView;
	private static TextView percentView;
	private static TextView titleView;
	private static ProgressBar progressBar;
	private static Button button;
	private static View contentView;
	/**
	 * Kept across dialogs, since show never resets it; setProgressTotal accepts only positive
	 * values, so it stays above zero for the division in setSecondaryProgress.
	 */
	private static int totalProgress = 100;

	public XDlg(Context context, int theme)
	{
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
	}

	public static void Dismiss()
	{
		if (instance != null)
		{
			instance.dissmis();
			// Clearing the reference turns the guarded setters into no-ops until the next show.
			instance = null;
		}
	}

	public static void setButton(String text, View.OnClickListener listener)
	{
		// An empty text hides the button, which is how show(context, title, msg1, msg2) produces a
		// dialog without one.
		if (text.equals(""))
		{
			button.setVisibility(View.GONE);
		} else
		{
			button.setVisibility(View.VISIBLE);
			button.setText(text);
			button.setOnClickListener(listener);
		}
	}

	public static void setProgress(boolean bShow)
	{
		if (bShow)
		{
			progressBar.setVisibility(View.VISIBLE);
		} else
		{
			progressBar.setVisibility(View.GONE);
		}
	}

	public static void setProgressPercent(String text)
	{
		if (instance != null)
			percentView.setText(text);
	}

	public static void setProgressState(String text)
	{
		if (instance != null)
			stateView.setText(text);
	}

	/**
	 * 
	 * @param max
	 *            进度条总长度
	 */
	public static void setProgressTotal(int max)
	{
		if (instance != null && max > 0)
		{
			totalProgress = max;
		}
	}

	/**
	 * 设置进度条定值，满格需要的进度少
	 * 
	 * @param value
	 */
	public static void setSecondaryProgress(int value)
	{
		// Converts the remaining amount to a percentage: with totalProgress 200 and value 50, (200
		// - 50) * 100 / 200 gives 75.
		if (instance != null)
			progressBar.setSecondaryProgress((totalProgress - value) * 100 / totalProgress);
	}

	public static XDlg show(Context context, String textTitle, String textMsg1, String textMsg2)
	{
		return show(context, textTitle, textMsg1, textMsg2, "", null, true);
	}

	/**
	 * 没有进度条的dlg
	 */
	public static XDlg showNoProgressBar(Context context, String textTitle, String textMsg,
			String buttonTxt, View.OnClickListener listener)
	{
		return show(context, textTitle, textMsg, "", buttonTxt, listener, false);
	}

	/**
	 * 有进度条的dlg
	 */
	public static XDlg showProgressBar(Context context, String textTitle, String textMsg,
			String progressTxt, String buttonTxt, View.OnClickListener listener)
	{
		return show(context, textTitle, textMsg, progressTxt, buttonTxt, listener, true);
	}

	/**
	 * Dismisses the dialog held in the static field, which need not be the receiver, and leaves
	 * that field set.
	 */
	public void dissmis()
	{
		if (instance != null)
			instance.dismiss();
	}

	public void setTitle(String title)
	{
		if (instance != null)
			titleView.setText(title);
	}

	public static XDlg show(Context context, String textTitle, String textMsg1, String textMsg2,
			String buttonTxt, View.OnClickListener listener, boolean showProgressBar)
	{
		if (instance != null)
			instance.dissmis();
		// instance is assigned before the setters below, because setTitle, setProgressState and
		// setProgressPercent skip their work while it is null.
		instance = new XDlg(context, R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.funsdk_dlg_progress, null);
		titleView = contentView.findViewById(R.id.dlg_title);
		progressBar = contentView.findViewById(R.id.progressBar1);
		stateView = contentView.findViewById(R.id.dlg_msg1);
		percentView = contentView.findViewById(R.id.dlg_msg2);
		button = contentView.findViewById(R.id.dlg_btn);
		instance.setContentView(contentView);
		instance.setTitle(textTitle);
		setProgressState(textMsg1);
		setProgressPercent(textMsg2);
		setProgress(showProgressBar);
		setButton(buttonTxt, listener);
		// Touches outside the dialog do not close it.
		instance.setCanceledOnTouchOutside(false);
		instance.show();

		return instance;
	}

}
