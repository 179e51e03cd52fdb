/*
 * Static helpers: a process-wide debug flag gates logcat output, and dp2px converts
 * density-independent pixels to whole pixels using the system display density.
 */
package com.cytavel.tvcore.banner.bannerview.utils;

import android.content.res.Resources;
import android.util.Log;

public class BannerUtils {

    private final static String TAG = "BVP";

    /**
     * Static, so one call to setDebugMode switches logging for every caller in the process.
     */
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static int dp2px(float dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3 dp
        // at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 rather than 4.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 调试模式下输出 logcat
     */
    public static void log(String TAG, String s) {
        if (isDebugMode()) {
            // Logs at error level for every message.
            Log.e(TAG, s);
        }
    }

    public static void log(String s) {
        if (isDebugMode()) {
            // Uses the class tag "BVP".
            log(TAG, s);
        }
    }
}
