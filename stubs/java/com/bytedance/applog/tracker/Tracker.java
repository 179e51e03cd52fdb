// Stand-in for com.bytedance.applog.tracker.Tracker (Volcengine AppLog auto-track hooks, not
// served): each hook logs what it is given with android.util.Log.
package com.bytedance.applog.tracker;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

/**
 * Nothing reaches AppLog from these hooks, unlike the SDK, where they turn clicks, focus and page
 * changes into auto-track events.
 */
public final class Tracker {
    private static final String TAG = "Tracker";

    private Tracker() {
    }

    public static void onClick(View view) {
        Log.d(TAG, "onClick " + view);
    }

    public static void onFocusChange(View view, boolean hasFocus) {
        Log.d(TAG, "onFocusChange " + view + " " + hasFocus);
    }

    public static void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged " + button + " " + isChecked);
    }

    public static void onResume(Fragment fragment) {
        Log.d(TAG, "onResume " + fragment);
    }

    public static void onPause(Fragment fragment) {
        Log.d(TAG, "onPause " + fragment);
    }

    public static void onHiddenChanged(Fragment fragment, boolean hidden) {
        Log.d(TAG, "onHiddenChanged " + fragment + " " + hidden);
    }

    public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint " + fragment + " " + isVisibleToUser);
    }

    public static void dispatchTouchEvent(MotionEvent event) {
        Log.d(TAG, "dispatchTouchEvent " + event);
    }

    public static void openAppByAction(Context context, String action, String from) {
        Log.d(TAG, "openAppByAction " + action + " from " + from);
    }
}
