package com.xm.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import demo.xm.com.libxmfunsdk.R;

/**
 * A dialog with a title, a text field and two buttons. dismiss(isSkip) hands isSkip to the
 * OnDismissListener; any other dismissal (back, outside touch) hands false.
 */
public class EditDialog extends Dialog {
	public interface OnEditContentListener {
		void onResult(String content);
	}

	public interface OnDismissListener {
		void onDismiss(DialogInterface dialog, boolean isSkip);
	}

	private boolean isSkip;
	private OnDismissListener dismissListener;

	/** A new dialog for the context. */
	public static EditDialog getInstance(Context context) {
		return new EditDialog(context, R.layout.funsdk_edit_dlg);
	}

	/** layout holds tv_title, et_input, btn_negative and btn_positive. */
	protected EditDialog(Context context, int layout) {
		super(context, R.style.custom_dialog);
		setContentView(layout);
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog, isSkip);
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}

	public void setInputText(String text) {
		((TextView) findViewById(R.id.et_input)).setText(text);
	}

	public String getInputText() {
		return ((TextView) findViewById(R.id.et_input)).getText().toString();
	}

	public void setNegativeButton(View.OnClickListener listener) {
		findViewById(R.id.btn_negative).setOnClickListener(listener);
	}

	public void setPositiveButton(View.OnClickListener listener) {
		findViewById(R.id.btn_positive).setOnClickListener(listener);
	}

	public void dismiss(boolean isSkip) {
		this.isSkip = isSkip;
		dismiss();
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}
}
