/*
 * Answers network questions. It reads connection state and type from ConnectivityManager, tests
 * reachability by TCP connects to host:port probes, detects VPN and proxy use, and looks up MAC,
 * SSID and IPv4 addresses. MAC lookups try lower-level sources in turn, treat a null, blank or
 * placeholder address as missing, and return uppercase hex without colons or an empty string.
 * Register and unregister listeners with the same fragment while its context is attached. Most
 * failures are caught and logged, and return false, null or empty.
 */
package com.cytavel.tvcore.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.fragment.app.Fragment
import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.util.Locale

object NetworkUtil {

    const val TYPE_WIFI_CONNECTED = 0

    const val TYPE_ETH_CONNECTED = 1

    const val TYPE_DISCONNECTED = -1

    private const val FAKE_MAC = "02:00:00:00:00:00"

    private const val TUN_INTERFACE_NAME = "tun0"

    private const val ETH_INTERFACE_NAME = "eth0"

    private const val WLAN_INTERFACE_NAME = "wlan0"

    /**
     * Each entry is host:port split on ':', so only IPv4 literals fit this format. The system
     * property cytavel.dns.probe (comma-separated, same format) replaces the list, so that a run
     * off a device probes this machine instead.
     */
    private val DNS_ARRAY = arrayOf("180.76.76.76:80", "119.29.29.29:80", "182.254.116.116:80", "8.8.8.8:53")

    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): Int {
        val networkInfo = (context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
        return getNetworkType(networkInfo)
    }

    fun getNetworkType(networkInfo: NetworkInfo?): Int {
        if (networkInfo?.isConnected == true) {
            // Every connected type other than Ethernet, including mobile data, is reported as
            // Wi-Fi.
            return if (networkInfo.type != ConnectivityManager.TYPE_ETHERNET) {
                TYPE_WIFI_CONNECTED
            } else {
                TYPE_ETH_CONNECTED
            }
        }
        return TYPE_DISCONNECTED
    }

    fun isConnected(context: Context): Boolean {
        try {
            val networkInfo = (context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
            return isConnected(networkInfo)
        } catch (e: Throwable) {
            // Failures are logged only when Logger allows level 5, and are reported as not
            // connected.
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
        }
        return false
    }

    fun isConnected(networkInfo: NetworkInfo?): Boolean {
        return networkInfo != null && networkInfo.isConnected
    }

    fun isDnsOk(): Boolean {
        var ok = false
        // The system property, when set, replaces the built-in list entirely. Each probe is a TCP
        // connect with a 5 s timeout, and the loop stops at the first success, so an unreachable
        // network blocks for up to 20 s over the four built-in entries. On the main thread Android
        // throws on network access; that is caught here, and the result is false.
        for (ipAndPort in System.getProperty("cytavel.dns.probe")?.split(",") ?: DNS_ARRAY.asList()) {
            // Each entry must have the form ip:port with an integer port. This parsing sits
            // outside the try, so a malformed entry throws out of the method.
            val array = ipAndPort.split(":".toRegex())
            val ip = array[0]
            val port = array[1].toInt()
            var socket: Socket? = null
            try {
                socket = Socket()
                val socketAddress = InetSocketAddress(ip, port)
                socket.connect(socketAddress, 5000)
                ok = true
                break
            } catch (e: Throwable) {
                // do nothing
            } finally {
                // The socket is closed after every attempt, including the successful one, since
                // only reachability is checked.
                IOUtil.closeSafely(socket)
            }
        }
        return ok
    }

    /**
     * Delivers connectivity changes to the receiver while the fragment's context lives.
     */
    @Suppress("DEPRECATION")
    fun registerListener(fragment: Fragment, receiver: BroadcastReceiver) {
        // If the fragment has no context, nothing is registered and no error is reported.
        fragment.context?.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * A receiver that is not registered is ignored.
     */
    fun unregisterListener(fragment: Fragment, receiver: BroadcastReceiver) {
        try {
            fragment.context?.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    fun isUsingVPNProxy(): Boolean {
        var usingVPN = false
        try {
            // Only an interface named tun0 that is up counts.
            val tunNetworkInterface = NetworkInterface.getByName(TUN_INTERFACE_NAME)
            usingVPN = tunNetworkInterface != null && tunNetworkInterface.isUp
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
        }
        return usingVPN
    }

    fun isUsingCaptureProxy(): Boolean {
        var usingProxy = false
        try {
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            // A non-numeric port throws, is caught and logged, and gives false. For example, a
            // host with port "8888" gives true, and a blank port gives false.
            val intPort = if (proxyPort.isNullOrBlank()) -1 else proxyPort.toInt()
            usingProxy = proxyHost.isNullOrBlank().not() && intPort != -1
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
        }
        return usingProxy
    }

    fun getEthMac(): String {
        // Lookups go to the interface API first, then to the sysfs address file. For example,
        // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", and an address that is still missing becomes
        // "".
        var mac = getHardwareMacFromApi(ETH_INTERFACE_NAME)
        if (isFakeMac(mac)) {
            mac = getHardwareMacFromCmd(ETH_INTERFACE_NAME)
            if (isFakeMac(mac)) {
                mac = null
            }
        }
        return optimizeMac(mac)
    }

    fun getWlanMac(context: Context): String {
        // The address WifiManager reports is tried first, then the wlan0 interface API, then the
        // sysfs file.
        var mac: String? = getWlanMacBeforeM(context)
        if (isFakeMac(mac)) {
            mac = getHardwareMacFromApi(WLAN_INTERFACE_NAME)
            if (isFakeMac(mac)) {
                mac = getHardwareMacFromCmd(WLAN_INTERFACE_NAME)
                if (isFakeMac(mac)) {
                    mac = null
                }
            }
        }
        return optimizeMac(mac)
    }

    private fun getWlanMacBeforeM(context: Context): String? {
        var macBeforeM: String? = null
        try {
            @Suppress("DEPRECATION")
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val wifiInfo = wifiManager.connectionInfo
            @Suppress("DEPRECATION", "HardwareIds")
            macBeforeM = wifiInfo.macAddress
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
        }
        return macBeforeM
    }

    private fun getHardwareMacFromApi(macName: String): String? {
        var mac: String? = null
        try {
            val networkInterface = NetworkInterface.getByName(macName)
            if (networkInterface != null) {
                // Any failure here, including while converting the address bytes, yields null,
                // which callers treat as a missing address.
                val hardwareAddress = networkInterface.hardwareAddress
                mac = StringUtil.bytes2HexStr(hardwareAddress, ":")
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
        }
        return mac
    }

    private fun getHardwareMacFromCmd(macName: String): String? {
        var mac: String? = null
        try {
            // Reads the first line of the interface's sysfs address file by running cat. The
            // process is destroyed and its remaining streams closed whether or not the read
            // succeeded.
            val command = String.format("cat /sys/class/net/%s/address", macName)
            val pp = Runtime.getRuntime().exec(command)
            try {
                val ir = InputStreamReader(pp.inputStream)
                val input = LineNumberReader(ir)
                mac = input.use { it.readLine() }
            } finally {
                pp.destroy()
                pp.outputStream.close()
                pp.errorStream.close()
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
        }
        return mac
    }

    private fun isFakeMac(mac: String?): Boolean {
        return mac.isNullOrBlank() || FAKE_MAC == mac
    }

    private fun optimizeMac(mac: String?): String {
        var newMac = ""
        if (mac.isNullOrBlank().not()) {
            // A fixed locale keeps the uppercasing independent of the device's language setting.
            newMac = mac!!.replace(":".toRegex(), "").uppercase(Locale.CHINA)
        }
        return newMac
    }

    fun getConnectWifiSsid(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ssid = wifiManager.connectionInfo.ssid
        // Strips the quotes around an SSID and the angle brackets of a placeholder. A quoted
        // "Home" becomes Home, and <unknown ssid> becomes unknown ssid.
        return ssid.replace("\"", "").replace("<", "").replace(">", "")
    }

    fun getLocalIp(): String {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, or an
            // empty string when there is none. Only SocketException is caught.
            val enIf = NetworkInterface.getNetworkInterfaces()
            while (enIf.hasMoreElements()) {
                val intf = enIf.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        if (inetAddress is Inet4Address) {
                            return inetAddress.getHostAddress()
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        return ""
    }
}
