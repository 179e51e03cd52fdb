// Stand-in for com.umeng.commonsdk.UMConfigure (Umeng common SDK, not served): keeps what init is
// given and logs it with android.util.Log.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    public static final int DEVICE_TYPE_BOX = 2;

    private static String sAppKey;
    private static String sChannel;
    private static int sDeviceType;

    private UMConfigure() {
    }

    public static synchronized void init(Context context, String appKey, String channel, int deviceType,
                                         String pushSecret) {
        sAppKey = appKey;
        sChannel = channel;
        sDeviceType = deviceType;
        Log.d("UMConfigure", "init channel=" + channel + " deviceType=" + deviceType);
    }
}
