// Stand-in for com.uyumao.sdk.UYMManager (Umeng's uyumao logging switches, not served): keeps each
// switch it is given and logs it with android.util.Log.
package com.uyumao.sdk;

import android.content.Context;
import android.util.Log;

public final class UYMManager {
    private static final boolean[] sEnabled = new boolean[7];

    private UYMManager() {
    }

    public static void enableYm1(Context context, boolean enable) { set(1, enable); }

    public static void enableYm2(Context context, boolean enable) { set(2, enable); }

    public static void enableYm3(Context context, boolean enable) { set(3, enable); }

    public static void enableYm4(Context context, boolean enable) { set(4, enable); }

    public static void enableYm5(Context context, boolean enable) { set(5, enable); }

    public static void enableYm6(Context context, boolean enable) { set(6, enable); }

    private static synchronized void set(int index, boolean enable) {
        sEnabled[index] = enable;
        Log.d("UYMManager", "ym" + index + " " + enable);
    }
}
