/*
 * Turns ScanResult capability strings and WifiConfiguration key settings into AccessPoint security
 * codes, PSK type, WPS support and signal values, and adds SSID quoting helpers plus a WifiManager
 * summary of the current connection. AccessPoint calls these helpers from loadResult, loadConfig
 * and update. The JvmName and JvmMultifileClass annotations put these functions into one Java
 * class, WifiUtilKt.
 */
@file:JvmName("WifiUtilKt")
@file:JvmMultifileClass

package com.cytavel.system.wifi

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiConfiguration.KeyMgmt
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.cytavel.system.wifi.AccessPoint.PskType.*
import java.nio.ByteBuffer

fun ScanResult.getPskType(): AccessPoint.PskType {
    val wpa = capabilities.contains(NetWorkCapabilities.KEY_WPA_PSK)
    val wpa2 = capabilities.contains(NetWorkCapabilities.KEY_WPA2_PSK)
    // A capability string carrying both markers gives WPA_WPA2; one with neither is logged and
    // gives UNKNOWN.
    return when {
        wpa2 && wpa -> WPA_WPA2
        wpa2 -> WPA2
        wpa -> WPA
        else -> {
            loge("Received abnormal flag string: $capabilities")
            UNKNOWN
        }
    }
}

fun ScanResult.getSecurity(): Int {
    // PSK is tested before WEP and EAP, so a string carrying both PSK and EAP markers counts as
    // PSK.
    return when {
        capabilities.contains(NetWorkCapabilities.KEY_PSK)
                || capabilities.contains(NetWorkCapabilities.KEY_WPA_PSK)
                || capabilities.contains(NetWorkCapabilities.KEY_WPA2_PSK) ->
            AccessPoint.SECURITY_PSK
        capabilities.contains(NetWorkCapabilities.KEY_WEP) -> AccessPoint.SECURITY_WEP
        capabilities.contains("EAP") -> AccessPoint.SECURITY_EAP
        else -> AccessPoint.SECURITY_NONE
    }
}

@JvmOverloads
fun ScanResult.isSupportWps(security: Int = getSecurity()): Boolean {
    // WEP always reports WPS, PSK only when the string contains "WPS", and every other code
    // reports false; the default argument works security out from the same scan.
    return when (security) {
        AccessPoint.SECURITY_WEP -> true
        AccessPoint.SECURITY_PSK -> capabilities.contains("WPS")
        else -> false
    }
}

fun ScanResult.getRssi(defaultRssi: Int = AccessPointRssi.UNKNOWN_RSSI): Int {
    // When the computed level equals MAX_RSSI, the reading is raised by 8; otherwise the raw level
    // is returned.
    return if (WifiManager.calculateSignalLevel(level,
            AccessPointRssi.MAX_RSSI) == AccessPointRssi.MAX_RSSI) {
        level + 8
    } else {
        level
    }
}

fun WifiConfiguration.getSecurity(): Int {
    return when {
        allowedKeyManagement.get(KeyMgmt.WPA_PSK)
                || allowedKeyManagement.get(KeyMgmt.WPA2_PSK) -> AccessPoint.SECURITY_PSK
        allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                || allowedKeyManagement.get(KeyMgmt.IEEE8021X) -> AccessPoint.SECURITY_EAP
        // A non-null first WEP key marks WEP once no PSK or EAP key management is allowed.
        wepKeys.first() != null -> AccessPoint.SECURITY_WEP
        else -> AccessPoint.SECURITY_NONE
    }
}

@JvmOverloads
fun getRssiLevel(rssi: Int, minLevel: Int = AccessPointRssi.MIN_RSSI): Int {
    // Differences below minLevel are raised to minLevel, those from minLevel through MAX_RSSI pass
    // through, and anything else, such as a negative difference, gives 0.
    val withoutFlipped = AccessPointRssi.MAX_RSSI - rssi
    return when (withoutFlipped) {
        in 0..(minLevel - 1) -> minLevel
        in minLevel..AccessPointRssi.MAX_RSSI -> withoutFlipped
        else -> 0
    }
}

fun String.removeDoubleQuotes(): String {
    val length = length
    // Requires at least two characters, so a lone quote stays as it is, while a pair of quotes
    // becomes "".
    return if ((length > 1) && (this[0] == '"') && (this[length - 1] == '"')) {
        substring(1, length - 1)
    } else this
}

@Throws(NullPointerException::class)
fun WifiManager.getIPV6Info(wifiInfo: WifiInfo): WifiNetworkBean {
    val wn = WifiNetworkBean()

    wn.bssid = wifiInfo.bssid
    wn.rssi = wifiInfo.rssi
    wn.ssid = wifiInfo.ssid
    wn.macAddr = wifiInfo.macAddress

    val configs = configuredNetworks

    for (config in configs) {
        if (config.networkId == wifiInfo.networkId) {
            wn.macAddr = wifiInfo.macAddress
            wn.bssid = wifiInfo.bssid
            break
        }
    }
    wn.deviceName = "n/a"
    wn.ssid = wn.ssid.removeDoubleQuotes()

    // Octets of the address, with the first octet in the lowest byte
    val ipbytes = ByteBuffer.allocate(4).putInt(wifiInfo.ipAddress).array().map { it.toInt() and 0xFF }
    // putInt writes big-endian and WifiInfo keeps the first octet in the lowest byte, so reading
    // index 3 down to 0 restores dotted order; an int whose lowest byte is a and highest is d
    // gives "a.b.c.d". The DNS lines below decode the same way.
    wn.ipv4 = ipbytes.let { if (it.size == 0) null else it[3].toInt().toString() + "." + it[2] + "." + it[1] + "." + it[0] }
    wn.dns1 = ByteBuffer.allocate(4).putInt(dhcpInfo.dns1).array().map { it.toInt() and 0xFF }.let { if (it.size != 0) it[3].toInt().toString() + "." + it[2] + "." + it[1] + "." + it[0] else null }
    wn.dns2 = ByteBuffer.allocate(4).putInt(dhcpInfo.dns2).array().map { it.toInt() and 0xFF }.let { if (it.size != 0) it[3].toInt().toString() + "." + it[2] + "." + it[1] + "." + it[0] else null }

    wn.ipv6 = CommonHelperBinding.getInstance().getIPV6Address()

    return wn
}

fun toQuotedSSID(ssid: String): String {
    // A single quote character both starts and ends with a quote, so it is returned unchanged.
    return if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid
    else "\"$ssid\""
}

fun WifiManager.removeWifiConfigurationBySsid(ssid: String) {
    // Saved configurations store the SSID in quotes, so the name is quoted before the comparison,
    // and every configuration that matches is removed.
    val ssid = toQuotedSSID(ssid)
    val wifiConfigurations = configuredNetworks
    wifiConfigurations.filter { ssid == it.SSID }.forEach { removeNetwork(it.networkId) }
}
