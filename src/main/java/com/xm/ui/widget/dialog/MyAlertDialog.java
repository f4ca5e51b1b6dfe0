/*
 * Builds a prompt dialog and shows it at once, so every setter below changes a dialog already on
 * screen. The views are looked up once in the constructor and kept in final fields that all later
 * calls share. The positive button closes the dialog until setPositiveButton replaces its
 * listener, and setButton makes whichever button it sets visible. showCancelCountDown runs a
 * per-second label on the negative button and closes the dialog when the time runs out.
 */
package com.xm.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import demo.xm.com.libxmfunsdk.R;

/**
 * A prompt dialog that shows itself once built: a message (the title), an OK button that closes
 * it until set otherwise, optional negative and center buttons and an optional "not again" box.
 */
public class MyAlertDialog extends Dialog {
	private final TextView title;
	private final CheckBox notAgain;
	private final Button negative, center, positive;

	public MyAlertDialog(Context context) {
		super(context, R.style.custom_dialog);
		setContentView(R.layout.funsdk_my_alert_dlg);
		title = findViewById(R.id.tv_title);
		notAgain = findViewById(R.id.cb_not_again);
		negative = findViewById(R.id.btn_negative);
		center = findViewById(R.id.btn_center);
		positive = findViewById(R.id.btn_positive);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// show() is called last, after the content and the default OK listener are in place, so a
		// caller gets a visible dialog from the constructor alone.
		show();
	}

	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setTitleGravity(int gravity) {
		title.setGravity(gravity);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(positive, text, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(negative, text, listener);
	}

	public void setCenterButton(String text, View.OnClickListener listener) {
		setButton(center, text, listener);
	}

	/**
	 * Text, listener and visibility are set together, so a positive button hidden by
	 * HidePositiveButton shows again once it is set.
	 */
	private static void setButton(Button button, String text, View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}

	public void HidePositiveButton() {
		positive.setVisibility(View.GONE);
	}

	public void setButtonTextColor(int negativeColor, int positiveColor) {
		negative.setTextColor(negativeColor);
		// The center button takes the negative color.
		center.setTextColor(negativeColor);
		positive.setTextColor(positiveColor);
	}

	public void setNotAgainVisibility(int visibility, String text) {
		notAgain.setVisibility(visibility);
		notAgain.setText(text);
	}

	public boolean isNotAgainChecked() {
		return notAgain.isChecked();
	}

	/** Counts the seconds left on the negative button and closes the dialog when they run out. */
	public void showCancelCountDown(long millis) {
		// The label is read once before the timer starts, so each tick rebuilds it from the
		// original text instead of appending a second suffix.
		final CharSequence label = negative.getText();
		new CountDownTimer(millis, 1000) {
			@Override
			public void onTick(long left) {
				// (left + 999) / 1000 rounds the remaining milliseconds up: 4001 ms left shows 5s,
				// 4000 ms shows 4s.
				negative.setText(label + " (" + (left + 999) / 1000 + "s)");
			}

			@Override
			public void onFinish() {
				dismiss();
			}
		}.start();
	}
}
