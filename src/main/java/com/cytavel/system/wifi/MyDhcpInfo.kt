/*
 * Wraps a DhcpInfo and exposes its address, netmask, gateway and first DNS server as ints and as
 * text from IPUtil.intToIp. ipText and maskText are computed once at construction, while
 * gatewayText and dns1Text are computed on every read.
 */
package com.cytavel.system.wifi

import android.net.DhcpInfo

data class MyDhcpInfo(private val dhcpInfo: DhcpInfo) {

    val ipAddress: Int
        get() {
            return dhcpInfo.ipAddress
        }

    val mask: Int
        get() {
            return dhcpInfo.netmask
        }

    val gateway: Int
        get() {
            return dhcpInfo.gateway
        }

    val dns1: Int
        get() {
            return dhcpInfo.dns1
        }

    val ipText: String = IPUtil.intToIp(ipAddress)

    val maskText: String = IPUtil.intToIp(mask)

    val gatewayText: String
        get() {
            return IPUtil.intToIp(gateway)
        }

    val dns1Text: String
        get() {
            return IPUtil.intToIp(dns1)
        }
}
