/*
 * Represents one Wi-Fi network as a settings Preference, built from a scan result, a saved
 * configuration, or a Bundle written by saveWifiState. loadConfig and loadResult fill in the
 * identity, security and signal fields. update(ScanResult) merges later scans of the same network,
 * and update(WifiInfo, state) attaches or drops the live connection. Each of these paths ends in
 * refresh, which resets the title and summary. compareTo sets the list order, and equals and
 * hashCode are built on that order.
 */
package com.cytavel.system.wifi

import android.content.Context
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.preference.Preference
import android.util.Log
import com.cytavel.tvcore.R

class AccessPoint : Preference {

    companion object {
        /**
         * Bundle keys shared by saveWifiState and the Bundle constructor, so both must use the
         * same names.
         */
        private const val KEY_CONFIG = "key_config"
        private const val KEY_SCANRESULT = "key_scanresult"
        private const val KEY_WIFIINFO = "key_wifiinfo"
        private const val KEY_DETAILEDSTATE = "key_detailedstate"

        /**
         * Int codes returned by the getSecurity extensions and compared against security,
         * hasSecurity and isSupportWps.
         */
        const val SECURITY_NONE = 0
        const val SECURITY_WEP = 1
        const val SECURITY_PSK = 2
        const val SECURITY_EAP = 3

        private fun log(message: () -> String) {
            Log.d("AccessPoint", message())
        }
    }

    enum class PskType {
        UNKNOWN, WPA, WPA2, WPA_WPA2
    }

    /**
     * Starts with networkId -1, because loadResult clears it, so the row counts as unsaved.
     */
    constructor(context: Context, result: ScanResult) : super(context) {
        loadResult(result)
        refresh()
    }

    /**
     * Starts unreachable, because loadConfig sets rssi to Int.MAX_VALUE.
     */
    constructor(context: Context, config: WifiConfiguration) : super(context) {
        loadConfig(config)
        refresh()
    }

    constructor(context: Context, savedState: Bundle) : super(context) {
        // The configuration loads first, then the scan result. When both were saved, the scan
        // result's ssid, bssid, security and rssi win, and networkId is kept from the configuration.
        wifiConfiguration = savedState.getParcelable(KEY_CONFIG)
        wifiConfiguration?.let { loadConfig(it) }
        scanResult = savedState.getParcelable(KEY_SCANRESULT)
        scanResult?.let { loadResult(it) }
        wifiConfiguration?.let { networkId = it.networkId }
        wifiInfo = savedState.getParcelable(KEY_WIFIINFO)
        if (savedState.containsKey(KEY_DETAILEDSTATE)) {
            // The stored text comes from the enum's toString, which is its constant name, so
            // valueOf maps it back; any other text would throw IllegalArgumentException.
            detailedState = NetworkInfo.DetailedState.valueOf(savedState.getString(KEY_DETAILEDSTATE)!!)
        }

        // DetailedState is not saved in wifiInfo
        update(wifiInfo, detailedState)
        // The preceding update keeps the restored WifiInfo only when networkId, which stays -1
        // unless a configuration was saved, equals info.networkId; otherwise it clears wifiInfo
        // and detailedState. It refreshes only when wifiInfo was non-null, so this call covers a
        // Bundle with no saved WifiInfo.
        refresh()
    }

    // Do not modify ssid & bssid
    var ssid = ""
        private set
    var bssid: String? = null
        private set
    var security: Int = SECURITY_NONE
    var isWpsAvailable = false
        private set
    var pskType = PskType.UNKNOWN
        private set

    /**
     * -1 marks a network with no saved configuration; compareTo, hashCode and update(WifiInfo,
     * state) all test against it.
     */
    var networkId = -1
    var wifiConfiguration: WifiConfiguration? = null
        private set
    var scanResult: ScanResult? = null
        private set
    var wifiInfo: WifiInfo? = null
        private set
    var detailedState: DetailedState? = null
        private set

    /**
     * Int.MAX_VALUE means no signal reading (see isReachable and compareTo); the setter keeps
     * level in step through getRssiLevel, but level is also publicly settable, so the two match
     * only until level is written directly.
     */
    var rssi = Int.MAX_VALUE
        private set(value) {
            field = value
            level = getRssiLevel(value)
        }

    var level: Int = 0

    val isConnected: Boolean
        get() = detailedState == DetailedState.CONNECTED

    val hasSecurity: Boolean
        get() = security != SECURITY_NONE

    val isReachable: Boolean
        get() = rssi != Int.MAX_VALUE

    val isBusy: Boolean
        get() = isBusyState(detailedState) || isBusyByPending

    /**
     * Counts as busy before any state arrives when WifiManagerDelegate is connecting to this ssid
     * and the saved configuration is enabled according to WifiApiCompat.
     */
    val isBusyByPending: Boolean
        get() = detailedState == null
                && WifiManagerDelegate.currentPendingConnectSsid == this.ssid
                && wifiConfiguration != null
                && WifiApiCompat.getInstance().isNetworkEnabled(wifiConfiguration)

    /**
     * Only these transitional states count as busy; CONNECTED, DISCONNECTED and the others do not.
     */
    private fun isBusyState(detailedState: DetailedState?) = detailedState != null
            && (detailedState == DetailedState.SCANNING
                || detailedState == DetailedState.CONNECTING
                || detailedState == DetailedState.AUTHENTICATING
                || detailedState == DetailedState.OBTAINING_IPADDR
                || detailedState == DetailedState.DISCONNECTING)

    /**
     * Null objects are written as well, but detailedState is written only when set, which is why
     * the Bundle constructor checks containsKey first.
     */
    fun saveWifiState(savedState: Bundle) {
        savedState.putParcelable(KEY_CONFIG, wifiConfiguration)
        savedState.putParcelable(KEY_SCANRESULT, scanResult)
        savedState.putParcelable(KEY_WIFIINFO, wifiInfo)
        detailedState?.let { savedState.putString(KEY_DETAILEDSTATE, it.toString()) }
    }

    /**
     * Strips the quotes a configuration stores around its SSID and marks the row unreachable;
     * isWpsAvailable and pskType keep their current values.
     */
    private fun loadConfig(config: WifiConfiguration) {
        ssid = config.SSID?.removeDoubleQuotes() ?: ""
        bssid = config.BSSID
        security = config.getSecurity()
        networkId = config.networkId
        rssi = Int.MAX_VALUE
        wifiConfiguration = config
    }

    /**
     * pskType changes only for PSK networks; networkId is reset to -1, so a caller that also has a
     * configuration must restore it afterwards, as the Bundle constructor does.
     */
    private fun loadResult(result: ScanResult) {
        ssid = result.SSID
        bssid = result.BSSID
        security = result.getSecurity()
        isWpsAvailable = result.isSupportWps(security)
        if (security == SECURITY_PSK)
            pskType = result.getPskType()
        networkId = -1
        rssi = result.getRssi()
        scanResult = result
    }

    /**
     * Sort keys in order: a live connection, reachability, a saved configuration, signal level,
     * then SSID ignoring case. For example, two saved, reachable, unconnected rows fall through to
     * the signal comparison. A non-AccessPoint always sorts this row after it.
     */
    public override fun compareTo(preference: Preference) = when {
        preference !is AccessPoint -> 1
        // Active one goes first.
        wifiInfo != null && preference.wifiInfo == null -> -1
        wifiInfo == null && preference.wifiInfo != null -> 1
        // Reachable one goes before unreachable one.
        rssi != Int.MAX_VALUE
                && preference.rssi == Int.MAX_VALUE -> -1
        rssi == Int.MAX_VALUE
                && preference.rssi != Int.MAX_VALUE -> 1
        // Configured (saved) one goes before unconfigured one.
        networkId != -1
                && preference.networkId == -1 -> -1
        networkId == -1
                && preference.networkId != -1 -> 1

        // Sort by signal strength
        else -> WifiManager.compareSignalLevel(preference.rssi, rssi).let {
            if (it != 0) it
            else {
                // Otherwise, sort by SSID.
                ssid.compareTo(preference.ssid, ignoreCase = true)
            }
        }
    }

    /**
     * Equality follows compareTo: same connection, reachability and saved flags, an equal signal
     * comparison and the same SSID ignoring case. So two distinct networks can be equal, and the
     * ArrayList lookups in AccessPointsHolder match on this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AccessPoint
        return compareTo(other) == 0
    }

    /**
     * Hashes only the case-folded SSID and the three flags, all of which must match for equals, so
     * equal points hash alike; folding each character through upper then lower case lines up with
     * the ignoreCase comparison.
     */
    override fun hashCode(): Int {
        var result = ssid.map { Character.toLowerCase(Character.toUpperCase(it)) }.hashCode()
        result = 31 * result + (wifiInfo != null).hashCode()
        result = 31 * result + (rssi != Int.MAX_VALUE).hashCode()
        result = 31 * result + (networkId != -1).hashCode()
        return result
    }

    /**
     * Matches on SSID and security only. The raw level replaces rssi only when it compares
     * stronger, and listeners are told only when the level bucket changes. The first matching scan
     * result is kept. Returns false without touching anything when there is no match.
     */
    fun update(result: ScanResult): Boolean {
        if (ssid == result.SSID && security == result.getSecurity()) {
            if (WifiManager.compareSignalLevel(result.level, rssi) > 0) {
                val oldLevel = level
                rssi = result.level
                if (level != oldLevel) {
                    notifyChanged()
                }
            }
            if (security == SECURITY_PSK) {
                pskType = result.getPskType()
            }

            if (scanResult == null) {
                scanResult = result
            }
            refresh()
            return true
        }
        return false
    }

    /**
     * Attaches the connection when networkId is set and equals info.networkId; otherwise it
     * detaches any connection held. The hierarchy is notified only when a connection first appears
     * or is dropped, not when an attached one is updated.
     */
    fun update(info: WifiInfo?, state: DetailedState?) {
        log {
            "update(WifiInfo:$info,state=$state)"
                    .plus(" networkId=$networkId info.networkId=${info?.networkId}")
        }

        var wasHierarchyChanged = false

        if (info != null && networkId != -1
            && networkId == info.networkId) {
            if (wifiInfo == null) {
                wasHierarchyChanged = true
            }
            rssi = info.rssi
            wifiInfo = info
            detailedState = state
            refresh()
        } else if (wifiInfo != null) {
            wasHierarchyChanged = true
            wifiInfo = null
            detailedState = null
            refresh()
        }
        if (wasHierarchyChanged) notifyHierarchyChanged()
    }

    /**
     * WifiApiCompat builds the summary from this object's fields, so this must run after they are
     * set.
     */
    private fun refresh() {
        title = ssid
        summary = WifiApiCompat.getInstance().getSummary(context, this)
    }

    // Picks the status text for the state, formatted with the SSID when one is given.
    private fun get(context: Context, ssid: String?, state: DetailedState): String {
        val formats = context.resources.getStringArray(
            if (ssid == null) R.array.wifi_status else R.array.wifi_status_with_ssid)
        // The state's ordinal picks the array entry; for example, ordinal 5 reads the sixth entry.
        // A short array or an empty entry gives "", and with a null ssid the format receives null
        // as its argument.
        val index = state.ordinal
        return if (index < formats.size && formats[index].isNotEmpty()) {
            String.format(formats[index], ssid)
        } else ""
    }

    /**
     * Without an SSID the plain wifi_status array is used.
     */
    internal fun get(context: Context, state: DetailedState): String {
        return get(context, null, state)
    }

    /**
     * Shows the scan result if one is held, otherwise the configuration, or "null" when neither is
     * set.
     */
    override fun toString() = StringBuilder().apply {
        append(scanResult ?: wifiConfiguration).toString()
    }.toString()
}
