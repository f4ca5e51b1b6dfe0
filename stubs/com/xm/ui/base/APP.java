/*
 * Stand-in for the FunSDK UI library's APP: knows the activity in front.
 */
package com.xm.ui.base;

import android.app.Activity;

public class APP {
    /** The activity in front, or null. */
    public static Activity CurActive() {
        return null;
    }
}
