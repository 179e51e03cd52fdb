package com.cytavel.system.wifi

/**
 * Addressing of the connected Wi-Fi network.
 */
class WifiNetworkBean {
    var ipv6: String? = null
}
