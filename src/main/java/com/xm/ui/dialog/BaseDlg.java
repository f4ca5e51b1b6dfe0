package com.xm.ui.dialog;

import android.view.View;

import com.lib.IFunSDKResult;

/**
 * Base of the library's dialog helpers: each is an SDK result receiver and a click listener.
 */
public abstract class BaseDlg implements IFunSDKResult, View.OnClickListener {
}
