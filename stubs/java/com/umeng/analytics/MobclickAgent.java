// Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics SDK, not served): keeps the page
// mode it is given and logs each event with android.util.Log instead of sending it.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static PageMode sPageMode;

    public enum PageMode {
        AUTO
    }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        sPageMode = mode;
        Log.d(TAG, "page collection mode " + mode);
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "event " + eventId + " " + map);
    }
}
