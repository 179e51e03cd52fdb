/*
 * Wraps the platform WifiManager for one lifecycle-bound screen: while the owner is resumed, it
 * listens for Wi-Fi broadcasts and keeps a sorted access point list built from saved
 * configurations merged with scan results. List, Wi-Fi state and connection changes are pushed to
 * a Callback. A Handler on the main looper repeats scans while Wi-Fi is enabled, and pauses them
 * while Wi-Fi is off, while an IP address is being obtained, or when the owner pauses. Open
 * networks with no saved configuration are connected directly through connectImpl; every other
 * access point is handed to the UI through startConnectWifiUi. The companion state (current access
 * point, pending SSID, status callback) is shared by all instances.
 */
package com.cytavel.system.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.cytavel.tvcore.R
import com.cytavel.tvcore.ext.toast
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the receiver, scanner and access point list for one lifecycle owner. With useGlobalList
 * true the list is AccessPointsHolder.GLOBAL, shared with every other instance that also passes
 * true; otherwise each instance gets its own holder.
 */
class WifiManagerDelegate(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    private val callback: Callback,
    useGlobalList: Boolean = false
) {
    /**
     * Obtained through the application context, following the common Android practice of not tying
     * the Wi-Fi service to an Activity context.
     */
    private val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * The setter writes to the platform only when the value differs, so assigning the current
     * state makes no call.
     */
    var isWifiEnabled: Boolean
        get() {
            return wifiManager.isWifiEnabled
        }
        set(value) {
            if (wifiManager.isWifiEnabled != value) {
                wifiManager.isWifiEnabled = value
            }
        }

    val wifiState: Int
        get() {
            return wifiManager.wifiState
        }

    /**
     * Only security 0 with networkId INVALID_NETWORK_ID takes the direct path. Its failures
     * surface only as a toast: AddNetworkFailException shows the save-failed message and any other
     * throwable shows the connect-failed message. Secured or already-saved access points are
     * stored in currentAccessPoint and left to the UI.
     */
    fun startConnectWifi(ap: AccessPoint) {
        log { "startConnectWifi(ap=$ap)" }
        // Open networks without a saved configuration are connected directly
        if (ap.security == 0 && ap.networkId == INVALID_NETWORK_ID) {
            val wifiConfig = newWifiConfiguration(ap, null)
            // Runs before connectImpl, which adds the new open configuration for the same SSID.
            wifiManager.removeWifiConfigurationBySsid(ap.ssid)
            try {
                connectImpl(wifiManager, ap, wifiConfig)
            } catch (e: Throwable) {
                if (e is AddNetworkFailException) {
                    context.toast(R.string.wifi_failed_save_message)
                } else {
                    context.toast(R.string.network_state_connecte_failed)
                }
            }
        } else {
            // Because currentAccessPoint lives in the companion, it is visible to every instance,
            // and updateConnectionInfo later retries it.
            currentAccessPoint = ap
            callback.startConnectWifiUi(ap)
        }
    }

    /**
     * Dispatches each received broadcast. Wi-Fi state changes go to updateWifiState. Scan results
     * and configured-network or link changes rebuild the list. Supplicant changes refresh the
     * connection state and report supplicant errors. Network state changes report success or
     * failure, record connectivity, rebuild the list and push the detailed state. RSSI changes
     * only refresh the state.
     */
    private fun handleEvent(intent: Intent) {
        val action = intent.action
        log { "handleEvent --> action=$action" }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION == action) {
            // Falls back to the manager's current state when the extra is missing; the previous
            // state falls back to WIFI_STATE_UNKNOWN.
            val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, wifiManager.wifiState)
            updateWifiState(intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN), wifiState)
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action
            || "android.net.wifi.CONFIGURED_NETWORKS_CHANGE" == action
            || "android.net.wifi.LINK_CONFIGURATION_CHANGED" == action
        ) {
            updateAccessPoints()
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION == action) {
            val supplicantState: SupplicantState? = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)
            // Only while not connected and in a handshake state is the supplicant state mapped to
            // a DetailedState. Otherwise null is passed, which refreshes the access points but
            // keeps mLastState.
            if (supplicantState != null && !mConnected.get() && WifiApiCompat.isHandshakeState(supplicantState)) {
                updateConnectionState(WifiInfo.getDetailedStateOf(supplicantState))
            } else {
                updateConnectionState(null)
            }
            // Any throwable from the status callback is logged as a warning and swallowed, so
            // event handling continues.
            try {
                // The mere presence of the error extra triggers the failure report; its value is
                // never read.
                if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                    connectStatusCallback?.invoke("失败")
                    logi { "上报连接失败" }
                }
            } catch (e: Throwable) {
                Log.w("Lib", "trySilent: $e", e)
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION == action) {
            val networkInfo: NetworkInfo? = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
            // Without network info the whole event is dropped: no report, mConnected is untouched
            // and the list is not rebuilt.
            if (networkInfo == null) {
                return
            }
            try {
                // Only CONNECTED and FAILED are reported; intermediate states such as CONNECTING
                // send nothing.
                connectStatusCallback?.let { callback ->
                    if (networkInfo.detailedState == NetworkInfo.DetailedState.CONNECTED) {
                        callback.invoke("成功")
                        logi { "上报连接成功" }
                    } else if (networkInfo.detailedState == NetworkInfo.DetailedState.FAILED) {
                        callback.invoke("失败")
                        logi { "上报连接失败" }
                    }
                }
            } catch (e: Throwable) {
                Log.w("Lib", "trySilent: $e", e)
            }
            // This flag gates the supplicant branch above, so once connected, supplicant events
            // stop overwriting mLastState.
            mConnected.set(networkInfo.isConnected)
            // The rebuild runs first, so the fresh access points, built with the old state, are
            // then updated to the new state in updateConnectionState.
            updateAccessPoints()
            updateConnectionState(networkInfo.detailedState)
        } else if (WifiManager.RSSI_CHANGED_ACTION == action) {
            updateConnectionState(null)
        }
    }

    /**
     * A null state keeps the previous mLastState, but still re-reads connectionInfo and reapplies
     * both values to every access point.
     */
    private fun updateConnectionState(state: NetworkInfo.DetailedState?) {
        log { "updateConnectionState(state=$state)" }
        // Returns before mLastInfo is touched, so with Wi-Fi disabled the access points are
        // neither updated nor reported.
        if (!isWifiEnabled) {
            scanner.pause()
            return
        }
        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            scanner.pause()
        } else {
            scanner.resume()
        }
        mLastInfo = wifiManager.connectionInfo
        if (state != null) {
            mLastState = state
        }
        if (mLastState != null) {
            // Ends the attempt started by connectImpl. For example, connecting to "Home" sets the
            // pending SSID to "Home"; a later CONNECTED or FAILED state resets it to null.
            if (!currentPendingConnectSsid.isNullOrEmpty()
                && (mLastState == NetworkInfo.DetailedState.CONNECTED || mLastState == NetworkInfo.DetailedState.FAILED)
            ) {
                currentPendingConnectSsid = null
                log { "handleEvent currentPendingConnectSsid set to null." }
            }
        }
        // With an empty list, onAccessPointsStateChanged is not called.
        if (mListAccessPoint.size > 0) {
            for (ap in mListAccessPoint) {
                ap.update(mLastInfo, mLastState)
            }
            callback.onAccessPointsStateChanged(mListAccessPoint)
        }
    }

    /**
     * The transition is reported first. Scanning resumes only for WIFI_STATE_ENABLED; any other
     * state, including enabling and disabling, drops the cached info and state and pauses
     * scanning.
     */
    private fun updateWifiState(lastState: Int, state: Int) {
        log { "updateWifiState(state=$state)" }
        callback.onWifiStateChanged(lastState, state)
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            scanner.resume()
        } else {
            mLastInfo = null
            mLastState = null
            scanner.pause()
        }
    }

    /**
     * onAccessPointsAvailable is called on every rebuild, with an empty list when Wi-Fi is not
     * enabled, so listeners can clear their display.
     */
    private fun updateAccessPoints() {
        mListAccessPoint.clear()
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            mListAccessPoint.addAll(constructAccessPoints())
        }
        callback.onAccessPointsAvailable(mListAccessPoint)
    }

    @SuppressLint("MissingPermission")
    private fun constructAccessPoints(): List<AccessPoint> {
        val accessPoints = ArrayList<AccessPoint>()
        val apMap = Multimap<String, AccessPoint>()
        // A null configuredNetworks is treated as no saved networks.
        val configs = wifiManager.configuredNetworks
        if (configs != null) {
            for (config in configs) {
                val accessPoint = AccessPoint(context, config)
                accessPoint.update(mLastInfo, mLastState)
                accessPoints.add(accessPoint)
                apMap.put(accessPoint.ssid, accessPoint)
            }
        }
        val results = wifiManager.scanResults
        if (results != null) {
            for (result in results) {
                if (result.SSID.isNullOrEmpty()) {
                    // Ignore hidden networks.
                    continue
                }
                // Ignore ad-hoc networks.
                if (result.capabilities.contains("[IBSS]")) {
                    continue
                }
                // Every candidate is still offered the result, not just the first one that accepts
                // it.
                var found = false
                for (accessPoint in apMap.getAll(result.SSID)) {
                    if (accessPoint.update(result)) {
                        found = true
                    }
                }
                if (!found) {
                    val accessPoint = AccessPoint(context, result)
                    accessPoints.add(accessPoint)
                    apMap.put(accessPoint.ssid, accessPoint)
                }
            }
        }
        // Sorts by AccessPoint's own ordering, which sort() requires to be Comparable.
        accessPoints.sort()
        return accessPoints
    }

    /**
     * Cleared when Wi-Fi leaves the enabled state; mLastState is otherwise replaced only by
     * non-null states.
     */
    private var mLastInfo: WifiInfo? = null
    private var mLastState: NetworkInfo.DetailedState? = null
    private fun getNotifyList(): List<AccessPoint> {
        return mListAccessPoint
    }

    /**
     * Linear search that returns the first entry whose ssid equals the target's, or null for an
     * empty list or no match.
     */
    private fun findMatchedItem(list: List<AccessPoint>, target: AccessPoint): AccessPoint? {
        if (list.isEmpty()) {
            return null
        }
        for (ap in list) {
            if (ap.ssid == target.ssid) {
                return ap
            }
        }
        return null
    }

    /**
     * Does nothing unless needToReconnect is set; reconnectReason is only logged. It takes and
     * clears currentAccessPoint and the pending SSID. If the access point's networkId is unknown,
     * it finds the id through the saved configurations. It then removes that saved configuration
     * and calls startConnectWifi again with networkId reset, so an open network takes the direct
     * path and any other goes back to the UI.
     */
    private fun updateConnectionInfo(needToReconnect: Boolean, reconnectReason: Int) {
        log { "updateConnectionInfo(hasError=$needToReconnect,error=$reconnectReason)" }
        if (!needToReconnect) {
            return
        }
        val reConnectAp = currentAccessPoint
        currentAccessPoint = null
        currentPendingConnectSsid = null
        if (reConnectAp == null) {
            return
        }
        if (reConnectAp.networkId == INVALID_NETWORK_ID) {
            val configurations = wifiManager.configuredNetworks
            if (configurations != null) {
                // The loop does not break, so when several configurations print the same SSID, the
                // last match's id is kept.
                for (config in configurations) {
                    if (WifiApiCompat.getInstance().getPrintableSsid(config) == reConnectAp.ssid) {
                        reConnectAp.networkId = config.networkId
                    }
                }
            }
        }
        if (reConnectAp.networkId != INVALID_NETWORK_ID) {
            log { "updateConnectionInfo --> reConnectAp.networkId != ${reConnectAp.networkId}" }
            wifiManager.removeNetwork(reConnectAp.networkId)
        }
        reConnectAp!!.networkId = INVALID_NETWORK_ID
        Log.d("WifiDelegate", "dev..reConnectAp!=null..startConnectWifi.")
        context.toast(R.string.wifi_prompt)
        startConnectWifi(reConnectAp!!)
    }

    /**
     * @property  retryCount 扫描失败最大重试次数
     */
    private inner class WifiScanner(private val retryCount: Int = 3) : Handler(Looper.getMainLooper()) {
        private var mRetry = 0

        fun resume() {
            // Keeps at most one queued scan, so repeated state events neither stack scans nor cut
            // short a pending delay.
            if (!hasMessages(WHAT_SCAN)) {
                sendEmptyMessage(WHAT_SCAN)
            }
        }

        /**
         * Drops any queued scan and scans at once, restarting the schedule.
         */
        fun forceScan() {
            removeMessages(WHAT_SCAN)
            sendEmptyMessage(WHAT_SCAN)
        }

        fun pause() {
            // Resetting here gives scans after a pause the full retryCount attempts.
            mRetry = 0
            removeMessages(WHAT_SCAN)
        }

        fun onDestroy() {
            // A null token removes every callback and message on this handler.
            removeCallbacksAndMessages(null)
        }

        override fun handleMessage(msg: Message) {
            if (msg.what != WHAT_SCAN) {
                return
            }
            if (wifiManager.startScan()) {
                Log.d("WifiDelegate", "[WifiScanner] startScan success.")
                mRetry = 0
                sendEmptyMessageDelayed(WHAT_SCAN, SCAN_RETRY_INTERVAL * if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 3 else 2)
                return
            }
            // startScan failed
            if (++mRetry >= retryCount) {
                Log.d("WifiDelegate", "[WifiScanner] startScan failed multi times ($mRetry),toast failed.")
                // No message is queued here, so scanning stays stopped until resume or forceScan
                // is called.
                mRetry = 0
                context.toast(R.string.wifi_fail_to_scan)
                return
            }
            Log.d("WifiDelegate", "[WifiScanner] startScan failed, try scan later (hasScanCount=$mRetry)")
            sendEmptyMessageDelayed(WHAT_SCAN, SCAN_RETRY_INTERVAL * if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 2 else 1)
        }
    }

    /**
     * Maps a key to a list of values in insertion order. Duplicates are kept, and getAll returns
     * an empty list for an unknown key.
     */
    private class Multimap<K, V> {
        private val store: HashMap<K, MutableList<V>> = HashMap()

        fun getAll(key: K): List<V> {
            return store[key] ?: emptyList()
        }

        fun put(key: K, value: V) {
            var list: MutableList<V>? = store[key]
            if (list == null) {
                list = ArrayList(3)
                store[key] = list
            }
            list!!.add(value)
        }
    }

    /**
     * Assigned in init, based on useGlobalList.
     */
    private val mListAccessPoint: AccessPointsHolder
    private val mConnected: AtomicBoolean = AtomicBoolean(false)
    /**
     * The two actions given as literal strings are matched by name, like the WifiManager
     * constants.
     */
    private val intentFilter = IntentFilter().apply {
        addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION)
        addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE")
        addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED")
        addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        addAction(WifiManager.RSSI_CHANGED_ACTION)
    }
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Null intents are ignored.
            intent?.run { handleEvent(this) }
        }
    }
    private val scanner = WifiScanner()
    /**
     * On resume, registers the receiver and rebuilds the list immediately, so the UI does not wait
     * for a broadcast. On pause, unregisters the receiver and pauses scanning. On destroy, clears
     * the scanner's queue.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            context.registerReceiver(broadcastReceiver, intentFilter)
            updateAccessPoints()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            context.unregisterReceiver(broadcastReceiver)
            scanner.pause()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            scanner.onDestroy()
        }
    }

    companion object {
        @JvmStatic
        internal var currentAccessPoint: AccessPoint? = null
        @JvmStatic
        internal var currentPendingConnectSsid: String? = null

        private const val WHAT_SCAN = 241
        /**
         * Base delay in milliseconds; the scanner multiplies it by 1, 2 or 3 depending on outcome
         * and SDK level.
         */
        private const val SCAN_RETRY_INTERVAL = 10000L
        const val INVALID_NETWORK_ID = -1

        /**
         * A single listener for all instances; each call to setConnectStatusCallback replaces the
         * previous one, and null removes it.
         */
        private var connectStatusCallback: ((String) -> Unit)? = null

        fun setConnectStatusCallback(callback: ((String) -> Unit)?) {
            connectStatusCallback = callback
        }
        /**
         * Returns null when there is no SSID or the Wi-Fi network is not CONNECTED; otherwise
         * wraps the manager's DhcpInfo, whose address fields are logged as raw ints.
         */
        fun getDhcpInfo(wifiManager: WifiManager, connectivityManager: ConnectivityManager): MyDhcpInfo? {
            val wifiInfo = wifiManager.connectionInfo
            val ssid = wifiInfo?.ssid
            if (ssid.isNullOrEmpty()) {
                return null
            }
            val network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            if (network?.state != NetworkInfo.State.CONNECTED) {
                return null
            }
            val dhcpInfo = wifiManager.dhcpInfo
            Log.d(
                "WifiDelegate", "getDhcpInfo --> DhcpInfo $dhcpInfo " +
                        "\nssid=$ssid\nip=${dhcpInfo.ipAddress}" +
                        "\nmask=${dhcpInfo.netmask}" +
                        "\ngateway=${dhcpInfo.gateway}" +
                        "\ndns=${dhcpInfo.dns1}"
            )
            return MyDhcpInfo(dhcpInfo)
        }

        internal inline fun log(msg: () -> String) {
            Log.d("WifiDelegate", msg())
        }

        internal inline fun loge(throwable: Throwable, msg: () -> String) {
            Log.e("WifiDelegate", msg(), throwable)
        }

        internal inline fun logi(msg: () -> String) {
            Log.i("WifiDelegate", msg())
        }

        /**
         * Records the pending SSID first and adds the configuration when it has no networkId. On
         * either add or enable failure, it clears the pending SSID, optionally asks the manager to
         * reconnect, and throws, so callers must catch.
         */
        @SuppressLint("MissingPermission")
        internal fun connectImpl(
            wifiManager: WifiManager,
            ap: AccessPoint,
            wifiConfig: WifiConfiguration,
            reconnect: Boolean = true
        ) {
            currentPendingConnectSsid = ap.ssid
            log { "connectImpl -->networkId=${wifiConfig.networkId} currentPendingConnectSsid=$currentPendingConnectSsid" }
            if (wifiConfig.networkId == INVALID_NETWORK_ID) {
                if (WifiApiCompat.addNetwork(wifiManager, wifiConfig) == INVALID_NETWORK_ID) {
                    log { "connectImpl -->addNetwork failed, networkId=${wifiConfig.networkId} currentPendingConnectSsid=$currentPendingConnectSsid" }
                    currentPendingConnectSsid = null
                    if (reconnect) {
                        wifiManager.reconnect()
                    }
                    throw AddNetworkFailException()
                }
            }
            // The true argument is disableOthers, so the other saved networks are disabled for
            // this attempt.
            if (!wifiManager.enableNetwork(wifiConfig.networkId, true)) {
                log { "connectImpl -->enableNetwork failed, networkId=${wifiConfig.networkId} currentPendingConnectSsid=$currentPendingConnectSsid" }
                currentPendingConnectSsid = null
                if (reconnect) {
                    wifiManager.reconnect()
                }
                throw ConnectFailException()
            }
        }

        @JvmStatic
        fun newWifiConfiguration(ap: AccessPoint, password: String?) = WifiConfiguration().apply {
            SSID = toQuotedSSID(ap.ssid)
            when (ap.security) {
                // open
                0 -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }

                // WEP
                1 -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                    if (!password.isNullOrEmpty()) {
                        val length = password.length
                        // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                        if ((length == 10 || length == 26 || length == 32 || length == 58)
                            && "[0-9A-Fa-f]*".toRegex().matches(password)
                        ) {
                            wepKeys[0] = password
                        } else {
                            wepKeys[0] = "\"" + password + "\""
                        }
                    }
                }

                // PSK
                2 -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    if (!password.isNullOrEmpty()) {
                        // Exactly 64 hex digits is stored as a raw PSK; any other password, such
                        // as an 8-character phrase, is quoted as a passphrase.
                        if (password.matches("[0-9A-Fa-f]{64}".toRegex())) {
                            preSharedKey = password
                        } else {
                            preSharedKey = "\"" + password + "\""
                        }
                    }
                }

                // EAP
                3 -> {
                    // Only key management is set; no EAP credentials are configured here.
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
                }
            }
        }

        /**
         * Returns false for INVALID_NETWORK_ID without querying the manager; otherwise true when
         * any saved configuration has that id.
         */
        fun checkWifiConfigurationExist(wifiManager: WifiManager, networkId: Int): Boolean {
            if (networkId == INVALID_NETWORK_ID) {
                return false
            }
            val conf = wifiManager.configuredNetworks
            return conf.any { it.networkId == networkId }
        }


    }

    /**
     * Placed after the properties because initializers run in textual order: lifecycleObserver
     * must already exist, and mListAccessPoint is assigned before addObserver, which can deliver a
     * catch-up ON_RESUME at once and so call updateAccessPoints.
     */
    init {
        if (useGlobalList) {
            mListAccessPoint = AccessPointsHolder.GLOBAL
        } else {
            mListAccessPoint = AccessPointsHolder()
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * onAccessPointsAvailable follows every rebuild, possibly with an empty list.
     * onAccessPointsStateChanged fires only for a non-empty list. onWifiStateChanged receives the
     * previous and new WifiManager state codes.
     */
    interface Callback {
        fun onAccessPointsAvailable(accessPoints: List<AccessPoint>)
        fun onWifiStateChanged(lastState: Int, newState: Int)
        fun onAccessPointsStateChanged(accessPoints: List<AccessPoint>)
        /**
         * 连接某个 ap，这里将 ap 暴露出去，由上层来触发连接
         */
        fun startConnectWifiUi(ap: AccessPoint)
    }
}
