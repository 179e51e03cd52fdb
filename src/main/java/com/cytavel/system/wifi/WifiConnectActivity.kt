/*
 * Shows one Wi-Fi access point taken from WifiManagerDelegate.currentAccessPoint and lets the user
 * connect to it or remove it. onCreate works out whether the device's current Wi-Fi connection is
 * to that access point, then bindViewScene picks one of three ViewScene subclasses: connected
 * details, saved-network connect/remove, or password entry. Each scene inflates its own ViewStub
 * and wires its buttons. Connect paths go through ViewScene.connectImpl and remove paths through
 * onRemoveClick, and both finish the activity on success. onDestroy clears the shared access
 * point, so it has to be set again before each launch, or onCreate finishes at once.
 */
package com.cytavel.system.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.cytavel.base.BaseActivity
import com.cytavel.lib.util.updateWidth
import com.cytavel.lib.widget.CmnDialogFragment
import com.cytavel.tvcore.DI
import com.cytavel.tvcore.R
import com.cytavel.tvcore.ext.toast
import com.velnera.uicompat.scale.ScaleCalculator

class WifiConnectActivity: BaseActivity() {

    private lateinit var accessPoint: AccessPoint
    private lateinit var contentContainer: View

    private lateinit var wifiManager: WifiManager
    private lateinit var viewScene: ViewScene

    /**
     * Set once in onCreate; it chooses the scene and decides whether a successful removal triggers
     * wifiManager.reconnect().
     */
    private var isConnected: Boolean = false

    /**
     * Counts failed removeNetwork attempts in a row; it goes back to 0 on success and after the
     * second failure.
     */
    private var removeFailCount = 0

    /**
     * Needs both a real network id and a stored configuration; onRemoveClick sets networkId to -1
     * after a removal, so a removed network no longer counts as saved.
     */
    private fun isSaved(): Boolean {
        return accessPoint.networkId != -1 && accessPoint.wifiConfiguration != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no access point the activity toasts and finishes, and the return leaves onCreate
        // before any lateinit field is set; onDestroy touches only the delegate, so it still runs
        // safely afterwards.
        accessPoint = WifiManagerDelegate.currentAccessPoint
            ?: run { toast("状态不对，请重试"); finish(); return }
        wifiManager = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)

        setContentView(R.layout.wifi_connect_activity)

        contentContainer = findViewById(R.id.contentContainer)

        // Any exception from the deprecated NetworkInfo lookup is printed and treated as "not
        // connected".
        @Suppress("DEPRECATION")
        val connectedSSID = try {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.let { info ->
                    if (info.isConnected) {
                        wifiManager.connectionInfo?.ssid
                    } else {
                        null
                    }
                }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // A null or empty SSID means not connected; otherwise the SSID passed through
        // removeDoubleQuotes must equal accessPoint.ssid exactly.
        isConnected = if (connectedSSID.isNullOrEmpty()) {
            false
        } else {
            connectedSSID.removeDoubleQuotes() == accessPoint.ssid
        }

        bindViewScene()
    }

    private fun bindViewScene() {
        // The connected check comes first, so a network that is both connected and saved shows the
        // details scene rather than the connect scene.
        val newScene = if (isConnected) ConnectedScene() else if (isSaved()) ConfigOnlyScene() else InputScene()
        viewScene = newScene
        viewScene.inflateLayout()
    }

    private inner class ConnectedScene: ViewScene() {

        override fun inflateLayout() {
            // Once the stub is inflated, its views join the activity hierarchy, which is why the
            // scene can look them up with the activity's findViewById.
            findViewById<ViewStub>(R.id.connectedStub).inflate()

            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            // dhcpInfo may be null; the safe calls then pass null to bindText, which leaves those
            // fields without text.
            val dhcpInfo = WifiManagerDelegate.getDhcpInfo(wifiManager, connectivityManager)

            bindText(R.id.ssid, accessPoint.ssid)
            bindText(R.id.ip, dhcpInfo?.ipText)
            bindText(R.id.mask, dhcpInfo?.maskText)
            bindText(R.id.gateway, dhcpInfo?.gatewayText)
            bindText(R.id.dns, dhcpInfo?.dns1Text)
            bindRemoveAction(R.id.remove)
            // bindCancelAction also requests focus, so Back starts focused in this scene.
            bindCancelAction(R.id.cancel)
        }

    }

    private inner class ConfigOnlyScene: ViewScene() {

        override fun inflateLayout() {
            findViewById<ViewStub>(R.id.configOnlyStub).inflate()

            bindText(R.id.message, accessPoint.ssid.toString())
            findViewById<TextView>(R.id.negativeBtn)?.apply {
                this.text = "连接"
                setOnClickListener {
                    try {
                        val config = accessPoint.wifiConfiguration
                        // The stored configuration is checked again by network id because it may
                        // have been removed since the access point was captured; a stale one ends
                        // the activity instead of trying to connect.
                        if (config == null || !WifiManagerDelegate.checkWifiConfigurationExist(wifiManager, config.networkId)) {
                            toast("数据状态不对，请重新操作.")
                            finish()
                        } else {
                            connectImpl(config)
                        }
                    } catch (e: Throwable) {
                        // Errors from the click are only printed, and the activity stays open.
                        e.printStackTrace()
                    }
                }
            }
            bindRemoveAction(R.id.positiveBtn)
        }

    }

    inner class InputScene: ViewScene() {
        private lateinit var input: EditText
        private lateinit var errorHint: TextView

        override fun inflateLayout() {
            findViewById<ViewStub>(R.id.inputStub).inflate()
            bindText(R.id.connectTitle, "连接到" + toQuotedSSID(accessPoint.ssid))

            input = findViewById(R.id.input)
            // The keyboard's Done action runs the same path as the connect button and returns true
            // to consume the event; other actions fall through.
            input.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onConnectClick(view)
                        return true
                    }
                    return false
                }
            })
            input.requestFocus()
            errorHint = findViewById(R.id.errorHint)
            findViewById<TextView>(R.id.connect)?.apply {
                this.text = "连接"
                setOnClickListener {
                    onConnectClick(it)
                }
            }
        }

        fun onConnectClick(view: View) {
            try {
                val password = input.text?.toString()
                if (password.isNullOrEmpty()) {
                    view.context.toast("请输入密码")
                    return
                }

                val errorMessage = checkPassword(password)
                // checkPassword signals a valid password with null, but an empty string is
                // accepted as valid too.
                val passwordValid = errorMessage == null || errorMessage.isEmpty()
                if (passwordValid) {
                    errorHint.visibility = View.INVISIBLE
                    errorHint.text = ""
                    // The new configuration is built first, then every saved configuration with
                    // this SSID is removed, then the connect is attempted; an earlier entry for
                    // the same SSID does not stay next to the new one.
                    val config = WifiManagerDelegate.newWifiConfiguration(accessPoint, password)
                    wifiManager.removeWifiConfigurationBySsid(accessPoint.ssid)
                    connectImpl(config)
                } else {
                    errorHint.visibility = View.VISIBLE
                    errorHint.text = errorMessage
                    // On an invalid password the field takes focus again and the soft keyboard is
                    // asked to open; a failure to show it is logged and ignored.
                    input.requestFocus()
                    try {
                        (input.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                                as? InputMethodManager)?.apply {
                            showSoftInput(input, 0)
                        }
                    } catch (e: Throwable) {
                        Log.w("Lib", "trySilent: $e", e)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Returns null when the length is acceptable for accessPoint.security, and otherwise a
         * message for errorHint. onConnectClick already rejects empty input, so the length-0
         * branch does not occur from that path.
         */
        private fun checkPassword(pass: String): String? {
            val length = pass.length
            return if (length > 0) {
                log("checkPassword --> security=${accessPoint.security}")
                when(accessPoint.security) {
                    // WEP
                    1 -> {
                        // Only the listed lengths pass for security 1; for example 13 characters
                        // gives null, and 12 gives the error message.
                        val ok = when (length) {
                            5, 10, 13, 16, 26, 29, 32, 58 -> true
                            else -> false
                        }
                        if (!ok) {
                            "密码位数不合法，请检查"
                        } else {
                            null
                        }
                    }
                    // PSK
                    2 -> {
                        // The range is 8 to 64 inclusive: 7 fails, 8 and 64 pass, 65 fails.
                        if (8 > length || 64 < length) {
                            "输入密码位数不足，最少8位"
                        } else {
                            null
                        }
                    }
                    else -> {
                        null
                    }
                }
            } else {
                "密码不符合要求，请重新输入"
            }
        }

    }

    /**
     * Asks for confirmation, then removes the network. On success it clears networkId, saves the
     * configuration, reconnects if this network was the connected one, and finishes. A first
     * failure shows a toast; a second failure in a row opens the system Wi-Fi settings instead.
     */
    fun onRemoveClick(view: View) {
        try {
            // The tagged dialog already showing means a repeated click is ignored, so two
            // confirmation dialogs never stack.
            if (null != supportFragmentManager.findFragmentByTag("remove_alert")) {
                return
            }
            log("onRemoveClick --> networkId = ${accessPoint.networkId}")
            CmnDialogFragment.new(
                "确定要移除网络“${accessPoint.ssid}”吗？",
                "确定" to { dialog: DialogFragment, _: View ->
                    dialog.dismiss()
                    if (wifiManager.removeNetwork(accessPoint.networkId)) {
                        accessPoint.networkId = -1
                        WifiApiCompat.saveConfiguration(wifiManager)
                        removeFailCount = 0
                        if (isConnected) {
                            wifiManager.reconnect()
                        }
                        finish()
                    } else {
                        removeFailCount++
                        if (removeFailCount >= 2) {
                            removeFailCount = 0
                            toast("无权限执行该操作，请通过系统网络设置操作")
                            DI.startGeneralWifiSettings(this, true)
                        } else {
                            toast(R.string.wifi_failed_forget_message)
                        }
                    }
                },
                "取消" to null,
                onViewCreated = { view: View ->
                    view.findViewById<View>(R.id.contentRoot).setBackgroundResource(R.color.trans)
                    view.findViewById<ViewGroup>(R.id.contentContainer).updateWidth(
                        ScaleCalculator.getInstance().scaleWidth(resources.getDimensionPixelSize(R.dimen.p_880))
                    )
                },
                onDismiss = {
                    contentContainer.visibility = View.VISIBLE
                }
            ).show(supportFragmentManager, "remove_alert")
            // The activity's content is hidden while the dialog is up; the dialog's onDismiss
            // makes it visible again whether the user confirms or cancels.
            contentContainer.visibility = View.INVISIBLE
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun onCancelClick(view: View) {
        try {
            finish()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun log(message: String) {
        Log.d("WifiConnect", message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared access point so the next launch must supply a fresh one.
        WifiManagerDelegate.currentAccessPoint = null
    }

    /**
     * Inner class, so its scenes share the activity's views, accessPoint and wifiManager.
     * bindViewScene calls inflateLayout exactly once.
     */
    abstract inner class ViewScene {

        abstract fun inflateLayout()

        /**
         * A missing view id is ignored, and a null message clears the text.
         */
        protected fun bindText(id: Int, message: CharSequence?) {
            findViewById<TextView>(id)?.apply {
                this.text = message
            }
        }

        protected fun bindRemoveAction(id: Int) {
            findViewById<TextView>(id)?.apply {
                text = resources.getString(R.string.wifi_forget)
                setOnClickListener {
                    onRemoveClick(it)
                }
            }
        }

        protected fun bindCancelAction(id: Int) {
            findViewById<TextView>(id)?.apply {
                text = resources.getString(R.string.wifi_back)
                setOnClickListener {
                    onCancelClick(it)
                }
                requestFocus()
            }
        }

        /**
         * The activity finishes only if WifiManagerDelegate.connectImpl returns without throwing.
         * AddNetworkFailException shows the save-failed message and any other error shows the
         * connect-failed message; in both cases the activity stays open so the user can retry.
         */
        protected fun connectImpl(config: WifiConfiguration) {
            try {
                WifiManagerDelegate.connectImpl(wifiManager, accessPoint, config)
                finish()
            } catch (e: Throwable) {
                if (e is AddNetworkFailException) {
                    toast(R.string.wifi_failed_save_message)
                } else {
                    toast(R.string.network_state_connecte_failed)
                }
            }
        }

    }

}
