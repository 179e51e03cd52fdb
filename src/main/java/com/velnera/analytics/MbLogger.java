/*
 * Writes to Android's log under one fixed tag, filtered by a static minimum level.
 */
package com.velnera.analytics;

import android.util.Log;

class MbLogger {

    /**
     * Same values as the priority constants in android.util.Log.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    private static final String TAG = "Moneyball";
    /**
     * A message prints when its level is at or above this value. The default WARN lets only w and
     * e through, while DEBUG would add d and i but still hide v.
     */
    private static int sLevel = WARN;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void v(String content) {
        if (sLevel <= VERBOSE) {
            Log.v(TAG, content);
        }
    }

    public static void d(String content) {
        if (sLevel <= DEBUG) {
            Log.d(TAG, content);
        }
    }

    public static void i(String content) {
        if (sLevel <= INFO) {
            Log.i(TAG, content);
        }
    }

    public static void w(String content) {
        if (sLevel <= WARN) {
            Log.w(TAG, content);
        }
    }

    public static void e(String content) {
        if (sLevel <= ERROR) {
            Log.e(TAG, content);
        }
    }

    public static void e(String content, Exception exception) {
        if (sLevel <= ERROR) {
            Log.e(TAG, content, exception);
        }
    }

}
