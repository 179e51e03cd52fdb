package com.cytavel.system.wifi

object IPUtil {
    /**
     * DhcpInfo keeps the first octet in the lowest byte, so 0x0100A8C0 prints as 192.168.0.1.
     */
    fun intToIp(ip: Int): String =
        "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip ushr 24}"
}
