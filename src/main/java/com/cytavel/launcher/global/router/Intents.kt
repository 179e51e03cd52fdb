/*
 * Opens Wi-Fi or system settings by trying a chain of launch targets in order and stopping at the
 * first one that starts. Both entry points first try a cached "pkg" or "pkg/cls" string from
 * HomeCacheManager. The Wi-Fi chain then tries the app's own Wi-Fi screen, a device-specific
 * network screen and the standard Wi-Fi action, and ends by running the general settings chain
 * with its toast turned off. hasWifiOptPerm is shared state: once the code has switched Wi-Fi on
 * itself, it skips that step while the flag stays true.
 */
package com.cytavel.launcher.global.router

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import com.elvishew.xlog.XLog
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.log.Logger
import com.cytavel.system.wifi.WifiSettingsActivity
import com.cytavel.tvcore.ext.startActivityByAction
import com.cytavel.tvcore.ext.startActivityByComponent
import com.cytavel.tvcore.ext.startActivityByName
import com.cytavel.tvcore.ext.toast

/**
 * Becomes true after this code has enabled Wi-Fi once without a SecurityException.
 */
var hasWifiOptPerm: Boolean = false
val tryWifiOpenAndConnectOnBoost = true
val tryCheckWifiPermByOpenOnStart = true

fun Context.startGeneralWifiSettings(excludeInner: Boolean = false, toastIfFail: Boolean = true): Boolean {
    // The downgrade flag is true, so if the cached class cannot start, the cached package's launch
    // activity is tried instead.
    HomeCacheManager.getString("networkapp", null)?.let {
        if (startConfigIntent(it, true)) {
            return true
        }
    }
    // When excludeInner is true, the built-in screen is skipped and the system fallbacks are tried
    // directly.
    if (!excludeInner) {
        try {
            if (tryCheckWifiPermByOpenOnStart) {
                val wifiMgr = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (!wifiMgr.isWifiEnabled && !hasWifiOptPerm) {
                    // If this setter throws a SecurityException, the flag stays false and the
                    // built-in screen is not started, so control falls through to the system
                    // fallbacks.
                    wifiMgr.isWifiEnabled = true
                    hasWifiOptPerm = true
                }
            }
            startActivity(Intent(this, WifiSettingsActivity::class.java))
            return true
        } catch (e: SecurityException) {
            e.printStackTrace()
            if (Logger.isLoggable(4)) {
                val msg = "无权限打开wifi ${e.message}"
                XLog.log(4, "OpenWiFiSettings: $msg")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            if (Logger.isLoggable(4)) {
                val msg = "打开内置wifi界面出错 ${e.message}"
                XLog.log(4, "OpenWiFiSettings: $msg")
            }
        }
    }
    // This network screen is only tried on one device model.
    if (Build.MODEL.contains("Letv U4")) {
        if (startActivityByAction(Intent.ACTION_VIEW, ComponentName("com.stv.globalsetting", "com.stv.globalsetting.activity.NetworkActivity"))) {
            return true
        }
    }
    if (startActivityByAction("android.settings.WIFI_SETTINGS")) {
        return true
    }
    // Passing false means only this function's toast is shown when every target fails.
    if (startGeneralSettings(false)) {
        return true
    }
    if (toastIfFail) {
        toast("无法跳转网络设置")
    }
    return false
}

fun Context.startGeneralSettings(toastIfFail: Boolean = true): Boolean {
    HomeCacheManager.getString("settingapp", null)?.let {
        if (startConfigIntent(it, true)) {
            return true
        }
    }
    // The order runs from the settings action, to the explicit stock component, to package-name
    // launches of the stock settings package and then the vendor settings packages.
    if (startActivityByAction("android.settings.SETTINGS")) {
        return true
    }
    if (startActivityByAction(Intent.ACTION_VIEW, ComponentName("com.android.settings", "com.android.settings.Settings"))) {
        return true
    }
    if (startActivityByName("com.android.settings")) {
        return true
    }
    if (startActivityByName("com.fiberhome.settings")) {
        return true
    }
    if (startActivityByName("net.sunniwell.app.swsettings")) {
        return true
    }
    if (toastIfFail) {
        toast("无法跳转系统设置")
    }
    return false
}

// content is "pkg" or "pkg/cls"; a class starting with "." is relative to pkg
private fun Context.startConfigIntent(content: String?, downgrade: Boolean = false): Boolean {
    try {
        if (content.isNullOrBlank()) {
            return false
        }
        // Only the first two parts are used: "com.a/.Main" starts com.a/com.a.Main,
        // "com.a/com.b.Main" uses the class as given, and "com.a" starts only the package.
        val splites = content.split("/")
        if (splites.isEmpty()) {
            return false
        }
        val pkg = splites.first()
        if (pkg.isBlank()) {
            return false
        }
        val cls = splites.getOrNull(1)
        if (cls.isNullOrBlank()) {
            return startActivityByName(pkg)
        }
        // An exception from the component start counts as false, so the package fallback still
        // runs when downgrade is true.
        return (try {
            if (cls.startsWith(".")) {
                startActivityByComponent(pkg, pkg + cls)
            } else {
                startActivityByComponent(pkg, cls)
            }
        } catch (e: Throwable) {
            false
        }) || (if (downgrade) {
            startActivityByName(pkg)
        } else {
            false
        })
    } catch (e: Throwable) {
        e.printStackTrace()
        return false
    }
}
