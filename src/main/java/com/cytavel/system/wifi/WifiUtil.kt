/*
 * Extension helpers for Android Wi-Fi data. They map a saved configuration or a scan result to a
 * security code (0 open, 1 WEP, 2 PSK, 3 EAP), derive WPS support and the PSK variant, and bucket
 * signal strength, with Int.MAX_VALUE meaning "no reading". They also add or strip the double
 * quotes around SSIDs, delete saved networks by bare SSID, and look up IPv6 info for the connected
 * network. The security code from getSecurity feeds isSupportWps, and removeDoubleQuotes lets
 * saved, quoted SSIDs be compared with bare names.
 */
@file:JvmName("WifiUtilKt")
@file:JvmMultifileClass

package com.cytavel.system.wifi

import android.annotation.SuppressLint
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log

/** 双引号 */
private const val QUOTE = '"'

/**
 * 根据 wifi 配置信息获取安全级别
 */
fun WifiConfiguration?.getSecurity(): Int {
    if (this == null) {
        return 0
    }
    // PSK is tested before EAP, so a configuration allowing both key managements yields 2.
    if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
        return 2
    }
    if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
        allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)
    ) {
        return 3
    }
    // Only the first WEP key slot is checked: a non-null key gives 1, otherwise the network counts
    // as open (0).
    return if (wepKeys.getOrNull(0) != null) 1 else 0
}

/**
 * 根据扫描到的 Wifi 信息获取安全级别
 */
fun ScanResult?.getSecurity(): Int {
    if (this == null) {
        return 0
    }
    // WEP is checked before PSK, so capabilities containing both yield 1; "[WPA2-PSK-CCMP]" yields
    // 2.
    if (capabilities.contains("WEP")) {
        return 1
    }
    if (capabilities.contains("PSK")) {
        return 2
    }
    return if (capabilities.contains("EAP")) {
        3
    } else 0
}

/**
 * 判断是否支持 wps 快速连接
 */
fun ScanResult?.isSupportWps(): Boolean {
    return this?.isSupportWps(this.getSecurity()) ?: false
}

/**
 * 判断是否支持 wps 快速连接
 */
@SuppressLint("DefaultLocale")
fun ScanResult?.isSupportWps(security: Int): Boolean {
    // Security 3 (EAP) rules out WPS even when the capabilities advertise it.
    return (this != null && security != 3
            && capabilities.contains("WPS"))
}

/**
 * 返回 PSK 类型
 */
@SuppressLint("DefaultLocale")
fun ScanResult?.getPskType(): AccessPoint.PskType {
    if (this == null) {
        return AccessPoint.PskType.UNKNOWN
    }
    val wpa = capabilities.contains("WPA-PSK")
    // "WPA2-PSK" does not contain "WPA-PSK", so "[WPA2-PSK-CCMP]" alone gives WPA2, while
    // "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives WPA_WPA2.
    val wpa2 = capabilities.contains("WPA2-PSK")
    return if (wpa2 && wpa) {
        AccessPoint.PskType.WPA_WPA2
    } else if (wpa2) {
        AccessPoint.PskType.WPA2
    } else if (wpa) {
        AccessPoint.PskType.WPA
    } else {
        AccessPoint.PskType.UNKNOWN
    }
}

/**
 * 返回扫描到的 Wifi 信号强度信息，可自定义返回的默认值
 */
fun ScanResult?.getRssi(def: Int = Int.MAX_VALUE): Int {
    // The default Int.MAX_VALUE is the sentinel that getRssiLevel maps to level 0.
    return this?.level ?: def
}

/**
 * 根据信号强度获取信号级别
 */
@JvmOverloads
fun getRssiLevel(rssi: Int, numLevels: Int = 4): Int {
    if (rssi == Int.MAX_VALUE) {
        return 0
    }
    // The result lies between 0 and numLevels - 1.
    return WifiManager.calculateSignalLevel(rssi, numLevels)
}

/**
 * 去除引号
 */
fun String.removeDoubleQuotes(): String {
    // The length check keeps a lone quote character from reaching substring(1, 0); "\"Home\""
    // becomes "Home".
    return if (this.length > 1) {
        if (this.startsWith(QUOTE) && this.endsWith(QUOTE)) {
            return this.substring(1, this.length - 1)
        }
        this
    } else {
        this
    }
}

/**
 * 添加双引号
 */
fun String.toQuotedSSID(): String {
    // A lone quote character both starts and ends with a quote, so it is returned unchanged.
    return if (this.startsWith(QUOTE) && this.endsWith(QUOTE)) {
        this
    } else {
        """$QUOTE$this$QUOTE"""
    }
}

/**
 * 添加双引号: "Home" becomes "\"Home\"". A string that already starts and ends with a quote is
 * returned unchanged. Named apart for Java, where it would clash with String.toQuotedSSID().
 */
@JvmName("quotedSSID")
fun toQuotedSSID(ssid: String): String {
    return if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid
    else "\"$ssid\""
}

/**
 * 根据SSID移除已连接的Wi-Fi
 * */
fun WifiManager.removeWifiConfigurationBySsid(
    ssid: String
) {
    if (ssid.isEmpty()) {
        return
    }
    @SuppressLint("MissingPermission")
    val configuredNetworks = this.configuredNetworks
    for (wifiConfiguration in configuredNetworks) {
        wifiConfiguration.SSID?.let {
            // Saved SSIDs are stored quoted, so the caller passes the bare name ("Home" matches
            // "\"Home\""); every matching entry is removed, not just the first.
            if (it.removeDoubleQuotes() == ssid) {
                this.removeNetwork(wifiConfiguration.networkId)
            }
        }
    }
}

/**
 * 获取IPV6组网信息
 */
fun getIPV6Info(wifiManager: WifiManager, wifiInfo: WifiInfo): WifiNetworkBean? {
    try {
        Log.d("WifiDelegate", "foreach configuredNetworks for ipv6")
        val configuredNetworks = wifiManager.configuredNetworks ?: return null
        var ipInfo: WifiNetworkBean? = null
        // Only the configuration whose networkId matches the connected network is inspected.
        configuredNetworks
            .filter { it.networkId == wifiInfo.networkId }
            .forEach {
                val linkProperties =
                    WifiApiCompat.getInstance().getLinkProperties(it) ?: return@forEach
                Log.d("WifiDelegate", "foreach ipv6, linkProperties=$linkProperties")

                val info = IPv6Utils.getWifiIPv6Info(linkProperties)
                if (info == null) {
                    Log.d("WifiDelegate", "foreach ipv6, the ipv6Info is null, next.")
                    return@forEach
                }
                // A later match overwrites an earlier one, so the last non-null info wins.
                ipInfo = info
            }
        return ipInfo
    } catch (e: Throwable) {
        // Any failure is logged and swallowed, and the function returns null.
        Log.e("WifiDelegate", "getIPV6Info fail. $e", e)
    }
    return null
}
