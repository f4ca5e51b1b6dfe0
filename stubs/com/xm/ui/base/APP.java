/*
 * Stand-in for the FunSDK UI library's APP: knows the activity in front, read from the
 * ActivityThread's records of the process's activities.
 */
package com.xm.ui.base;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

public class APP {
    /** The activity in front (the resumed one), or null. */
    public static Activity CurActive() {
        try {
            Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            Field f = thread.getClass().getDeclaredField("mActivities");
            f.setAccessible(true);
            for (Object record : ((Map<?, ?>) f.get(thread)).values()) {
                Field field = record.getClass().getDeclaredField("activity");
                field.setAccessible(true);
                Activity activity = (Activity) field.get(record);
                if (activity != null && activity.isResumed()) {
                    return activity;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return null;
    }
}
