package com.cytavel.system.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import com.cytavel.tvcore.R

/**
 * The line shown under an access point's name. WifiApiCompat picks the form for the running SDK.
 */
abstract class Summary {
    abstract fun getFriendlySummary(context: Context, accessPoint: AccessPoint): String?

    /**
     * A connection state wins. Otherwise a saved network that the system disabled shows why, and
     * anything else shows nothing.
     */
    open class Summary19 : Summary() {
        override fun getFriendlySummary(context: Context, accessPoint: AccessPoint): String? {
            accessPoint.detailedState?.let { return accessPoint.get(context, it) }
            val config = accessPoint.wifiConfiguration ?: return null
            return if (WifiApiCompat.getInstance().isNetworkEnabled(config)) null else disableReasonText(context, config)
        }

        protected open fun disableReasonText(context: Context, config: WifiConfiguration): String? =
            WifiApiCompat.getInstance().getDisableReasonString(context, config)
    }

    /**
     * From API 28 the platform's reason text is a constant's name, so the reason code picks one of
     * the app's texts instead.
     */
    class Summary28 : Summary19() {
        override fun disableReasonText(context: Context, config: WifiConfiguration): String? =
            context.getString(
                when (WifiApiCompat.getInstance().getDisableReason(config)) {
                    WifiApi28.DISABLED_AUTHENTICATION_FAILURE, WifiApi28.DISABLED_BY_WRONG_PASSWORD ->
                        R.string.wifi_disabled_password_failure
                    WifiApi28.DISABLED_DHCP_FAILURE, WifiApi28.DISABLED_DNS_FAILURE -> R.string.wifi_disabled_network_failure
                    else -> R.string.wifi_disabled_generic
                }
            )
    }
}
