package com.cytavel.system.wifi

import android.net.LinkProperties
import java.net.Inet6Address

object IPv6Utils {
    /**
     * The first IPv6 address of the link, or null when the link has none.
     */
    fun getWifiIPv6Info(linkProperties: LinkProperties): WifiNetworkBean? {
        val address = linkProperties.linkAddresses.firstOrNull { it.address is Inet6Address } ?: return null
        return WifiNetworkBean().apply { ipv6 = address.address.hostAddress }
    }
}
