package com.xm.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.xm.ui.widget.dialog.EditDialog;

import demo.xm.com.libxmfunsdk.R;

/**
 * The device password dialog: the device, a user name field (the input text of EditDialog), a
 * password field and a tip line; titled "wrong device password" unless setTitle says otherwise.
 */
public class PasswordErrorDlg extends EditDialog {

	public PasswordErrorDlg(Context context) {
		super(context, R.layout.funsdk_pwd_error_dlg);
	}

	public void setDevId(String devId) {
		((TextView) findViewById(R.id.tv_dev_id)).setText(devId);
	}

	/** The tip line shows only with a text; listener runs when it is clicked. */
	public void setTipsClickable(View.OnClickListener listener, String tips) {
		TextView tv = findViewById(R.id.tv_tips);
		tv.setText(tips);
		tv.setOnClickListener(listener);
		tv.setVisibility(TextUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
	}

	/** 1 puts the focus on the user name field, any other value on the password field. */
	public void setEditTextFocus(int focus) {
		findViewById(focus == 1 ? R.id.et_input : R.id.et_pwd).requestFocus();
	}

	public void setEtDevUserVisibility(boolean visible) {
		findViewById(R.id.et_input).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setUserName(String userName) {
		setInputText(userName);
	}

	public void setPwd(String pwd) {
		((TextView) findViewById(R.id.et_pwd)).setText(pwd);
	}

	/** The password. */
	public String getUserInputText() {
		return ((TextView) findViewById(R.id.et_pwd)).getText().toString();
	}
}
