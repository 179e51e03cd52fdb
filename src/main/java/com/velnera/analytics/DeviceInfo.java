/*
 * Reports device facts: brand, model, OS version, a stored device id and the active network type.
 * It also keeps a country code and a server clock offset in MMKV-backed preferences.
 * syncTimeAndGeo fills both stored values from a remote lookup on a background thread,
 * syncDiffTime sets the offset directly, and getNetTime and getGeo read them back.
 */
package com.velnera.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.URLUtil;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;

class DeviceInfo {

    private static final String PREFS_NAME = "prefs_device";
    private static final String DEFAULT_IP_INFO_URL = "http://ipinfo-api.example/ipInfo";

    private static final String KEY_DIFF_TIME = "diff_time";
    private static final String KEY_CURRENT_TIME = "curtime";
    private static final String KEY_GEO = "geo";

    /**
     * Codes returned by getNetworkType. Any other connected transport, or no connection at all,
     * maps to 0.
     */
    private static final int NETWORK_TYPE_UNKNOWN = 0;
    private static final int NETWORK_TYPE_ETHERNET = 1;
    private static final int NETWORK_TYPE_WIFI = 2;
    private static final int NETWORK_TYPE_MOBILE = 3;

    private static String sUUID = "";
    /**
     * Set once syncDiffTime has stored an offset, so later background syncs in the same process
     * don't overwrite it. The flag lives only in memory.
     */
    private static boolean sTimeSynced = false;

    /**
     * 获取品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取机型
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备标识号
     */
    public static String getUUID() {
        return sUUID;
    }

    public static void setUUID(String UUID) {
        sUUID = UUID;
    }

    /**
     * 获取操作系统版本
     */
    public static String getSystemVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 与服务器同步时间并获取国家代码
     * @param ipInfoUrl ipInfoUrl
     */
    public static void syncTimeAndGeo(final String ipInfoUrl) {
        // Starts a new thread on each call. The caller returns at once and learns the outcome only
        // through the stored values.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A value that isn't a network URL falls back to the built-in default. The
                    // connect and read steps each get 2000 ms.
                    final String targetUrl = URLUtil.isNetworkUrl(ipInfoUrl) ? ipInfoUrl : DEFAULT_IP_INFO_URL;
                    String body = HttpRequest.get(targetUrl)
                            .connectTimeout(2000)
                            .readTimeout(2000)
                            .body();
                    final JSONObject jsonObject = new JSONObject(body);
                    // getString throws if the key is absent, which ends the run through the catch
                    // before anything is stored.
                    final String country = jsonObject.getString(KEY_GEO);
                    final MbPreferences preferences = new MbPreferences(PREFS_NAME);
                    preferences.putString(KEY_GEO, country);
                    // Geo is already saved at this point, so a missing curtime loses only the
                    // offset.
                    if (!sTimeSynced) {
                        // The server time is in seconds and the local clock in milliseconds: a
                        // curtime of 100 with a local reading of 99500 ms stores 500.
                        final long diffTime = jsonObject.getLong(KEY_CURRENT_TIME) * 1000 - System.currentTimeMillis();
                        preferences.putLong(KEY_DIFF_TIME, diffTime);
                    }
                } catch (Exception e) {
                    MbLogger.e("syncTimeAndGeo", e);
                }
            }
        }.start();
    }

    /**
     * 网络是否连接
     * @param context 上下文
     * @return 是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a connectivity service or an active network, the device counts as
            // disconnected.
            if (mConnectivityManager == null) {
                return false;
            }
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 获取网络类型
     * @param context 上下文
     * @return 网络类型
     */
    public static int getNetworkType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) {
                return NETWORK_TYPE_UNKNOWN;
            }
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo == null) {
                return NETWORK_TYPE_UNKNOWN;
            }
            if (mNetworkInfo.isConnected()) {
                int netType = mNetworkInfo.getType();
                if (netType == ConnectivityManager.TYPE_ETHERNET) {
                    return NETWORK_TYPE_ETHERNET;
                } else if (netType == ConnectivityManager.TYPE_WIFI) {
                    return NETWORK_TYPE_WIFI;
                } else if(netType == ConnectivityManager.TYPE_MOBILE) {
                    return NETWORK_TYPE_MOBILE;
                }
            }
        }
        return NETWORK_TYPE_UNKNOWN;
    }

    /**
     * 获取国家代码
     * @return 国家代码
     */
    public static String getGeo() {
        final MbPreferences preferences = new MbPreferences(PREFS_NAME);
        return preferences.getString(KEY_GEO);
    }

    /**
     * 同步与服务器的时间差
     * @param diffTime diffTime
     */
    public static void syncDiffTime(long diffTime) {
        // Keeps later background syncs in this process from overwriting the offset stored here.
        sTimeSynced = true;
        final MbPreferences preferences = new MbPreferences(PREFS_NAME);
        preferences.putLong(KEY_DIFF_TIME, diffTime);
    }

    /**
     * 获取网络时间
     * @return 网络时间
     */
    public static long getNetTime() {
        // Adds the stored offset to the local clock: with 500 stored, a local reading of 99500 ms
        // yields 100000.
        final MbPreferences preferences = new MbPreferences(PREFS_NAME);
        long diffTime = preferences.getLong(KEY_DIFF_TIME);
        return System.currentTimeMillis() + diffTime;
    }

}
