// Stand-in for the launcher's plugin, com.cytavel.launcher.PluginAgent in launcher.jar, which the
// server hands out and PluginManager loads (another program, not here). The build jars it as
// stubs/server/data/files/plugin/launcher.jar with the Jar-VersionCode that plugin/config names.
// It opens the live-TV or VOD app it is asked for, naming the channel or programme in the intent,
// tells whether a partner app's installed build is the launcher channel's, lets every key pass, and
// notes in CALLS each key and each call it is handed.
package com.cytavel.launcher;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginAgent {
    private static Application sApp;
    private static final Map<Object, Object> PARAMS = new HashMap<>();
    public static final List<String> CALLS = new ArrayList<>();

    public static void startUp(Application app, boolean debug) {
        sApp = app;
    }

    public static void initParams(Map<?, ?> params) {
        PARAMS.putAll(params);
    }

    public static void addParam(String key, String value) {
        PARAMS.put(key, value);
    }

    public static Map<String, Object> getPromoteChannels() {
        return new HashMap<>();
    }

    public static boolean checkIqi() {
        return isChannelBuild("com.gitvdemo.video");
    }

    public static boolean checkTx() {
        return isChannelBuild("com.ktcp.video");
    }

    public static boolean checkYk() {
        return isChannelBuild("com.cibn.tv");
    }

    /**
     * Whether the build of pkg that the device holds is the one made for this launcher's channel:
     * its manifest's meta-data "channel" names the channel the launcher hands in (initParams). With
     * the app not installed there is no wrong build.
     */
    private static boolean isChannelBuild(String pkg) {
        try {
            Bundle meta = sApp.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData;
            return meta != null && String.valueOf(PARAMS.get("channel")).equals(meta.getString("channel"));
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static boolean openLive(String pkg) {
        return open("openLive", pkg, null, null);
    }

    public static boolean openLiveByCne(String pkg, String name) {
        return open("openLiveByCne", pkg, "channel_name", name);
    }

    public static boolean openLiveByCid(String pkg, String id) {
        return open("openLiveByCid", pkg, "channel_id", id);
    }

    public static boolean openLiveByCno(String pkg, String no) {
        return open("openLiveByCno", pkg, "channel_no", no);
    }

    public static boolean openLiveBySwitch(String pkg, int step) {
        return open("openLiveBySwitch", pkg, "channel_step", String.valueOf(step));
    }

    public static boolean openVod(String pkg, String param) {
        return open("openVod", pkg, "vod", param);
    }

    public static boolean onKey(int keyCode, KeyEvent event) {
        CALLS.add("onKey " + keyCode);
        return false;
    }

    private static boolean open(String call, String pkg, String key, String value) {
        CALLS.add(call + " " + pkg + (value == null ? "" : " " + value));
        Intent intent = sApp.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return false;
        }
        if (key != null) {
            intent.putExtra(key, value);
        }
        sApp.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
