/*
 * Holds app-wide identity values in static fields shared by the analytics code: app id, user id,
 * channel and the app's version name. Each starts as an empty string until init or a setter fills
 * it.
 */
package com.velnera.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;

class AppInfo {

    private static String sAppId = "";
    private static String sUID = "";
    private static String sChannel = "";
    private static String sAppVersion = "";

    /**
     * 基础信息初始化
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        initAppVersion(context);
    }

    /**
     * 普通信息初始化
     *
     * @param context      上下文
     * @param appId       业务ID
     * @param channel      渠道号
     */
    public static void init(Context context, String appId, String channel) {
        // Reads the version first, then overwrites app id and channel on every call, even when
        // they are null.
        init(context);
        sAppId = appId;
        sChannel = channel;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static void setAppId(String mAppId) {
        sAppId = mAppId;
    }

    public static String getUID() {
        return sUID;
    }

    public static void setUID(String mUID) {
        sUID = mUID;
    }

    public static String getChannel() {
        return sChannel;
    }

    public static void setChannel(String mChannel) {
        sChannel = mChannel;
    }

    public static String getAppVersion() {
        return sAppVersion;
    }

    private static void initAppVersion(Context context) {
        if (context == null) {
            return;
        }
        // The version is looked up only while it is still empty, so after one success, repeated
        // init calls don't query the package manager again. A failure is logged and leaves the
        // version empty, so a later call retries.
        if (sAppVersion == null || "".equals(sAppVersion)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    sAppVersion = packageInfo.versionName;
                }
            } catch (Exception e) {
                MbLogger.e("getAppVersion", e);
            }
        }
    }
}
