// Stand-in for com.bytedance.applog.AppLog (Volcengine AppLog SDK, not served): keeps its
// configuration and header, and logs each event with android.util.Log instead of sending it.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class AppLog {
    private static final String TAG = "AppLog";
    private static InitConfig sConfig;
    private static boolean sEncryptAndCompress = true;
    private static final Map<String, Object> sHeader = new HashMap<>();

    private AppLog() {
    }

    /**
     * The context is ignored and nothing starts: unlike the SDK, whose init sets up collection and
     * reporting, this only stores the config and logs it.
     */
    public static synchronized void init(Context context, InitConfig config) {
        sConfig = config;
        log("init aid=" + config.getAid() + " channel=" + config.getChannel()
                + " encryptAndCompress=" + sEncryptAndCompress);
    }

    public static synchronized void setEncryptAndCompress(boolean enable) {
        sEncryptAndCompress = enable;
    }

    public static synchronized void setHeaderInfo(HashMap<String, Object> custom) {
        if (custom != null) {
            sHeader.putAll(custom);
        }
        log("header " + sHeader);
    }

    public static void onEventV3(String event) {
        onEventV3(event, null);
    }

    public static void onEventV3(String event, JSONObject params) {
        log("event " + event + (params == null ? "" : " " + params));
    }

    private static void log(String msg) {
        Log.d(TAG, msg);
        InitConfig config = sConfig;
        if (config != null && config.isLogEnable() && config.getLogger() != null) {
            config.getLogger().log(msg, null);
        }
    }
}
