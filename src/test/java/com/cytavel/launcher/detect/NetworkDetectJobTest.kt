/*
 * Runs NetworkDetectActivity's router, DNS and server checks and reads the outcome from its views.
 * The success test points the cytavel.dns.probe property and the HTTP proxy properties at a local
 * socket, which answers every connection with an empty 200. It restores the properties afterwards.
 * The failure test leaves the properties alone and expects the DNS error text, no server result
 * and the retry button. Both tests wait until the retry button is visible before checking.
 */
package com.cytavel.launcher.detect

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class NetworkDetectJobTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Throws when no activity is on top. Only VISIBLE counts, so both INVISIBLE and GONE read as
     * not shown.
     */
    private fun TvHost.shown(id: Int) = top!!.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun routerDnsAndServerAreCheckedAndEachResultShown() {
        // This machine stands in for the internet: it takes the DNS probe and, as the device's HTTP
        // proxy, answers the page the DNS check loads.
        val internet = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            // runCatching keeps the loop alive when accept throws, as it does once close() runs in
            // the finally block; isClosed then ends the loop.
            while (!internet.isClosed) runCatching {
                internet.accept().use {
                    it.getInputStream().read(ByteArray(4096))
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
        }
        val port = internet.localPort.toString()
        // Keeps the previous values so the finally block can put them back. A property that was
        // unset (null) is cleared rather than set.
        val saved = listOf("cytavel.dns.probe", "http.proxyHost", "http.proxyPort").associateWith { System.getProperty(it) }
        System.setProperty("cytavel.dns.probe", "127.0.0.1:$port")
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port)
        try {
            val host = TvHost()
            host.start(Intent(host.app, NetworkDetectActivity::class.java))
            // Up to 40 waits of 500 ms, about 20 seconds in all. Once the retry button shows, the
            // remaining iterations do nothing.
            repeat(40) { if (!host.shown(R.id.btn_retry)) host.settle(500) }

            listOf(R.id.v_router_ret, R.id.v_dns_ret, R.id.v_server_ret).forEach { assertEquals(true, host.shown(it)) }
            assertEquals(host.app.getString(R.string.network_detect_success), host.top!!.findViewById<TextView>(R.id.tv_ret).text)
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            internet.close()
        }
    }

    @Test
    fun aFailedDnsCheckStopsBeforeTheServer() {
        // The probe's address (the build's setting, port 53 of this machine) takes no connection.
        val host = TvHost()
        host.start(Intent(host.app, NetworkDetectActivity::class.java))
        repeat(40) { if (!host.shown(R.id.btn_retry)) host.settle(500) }

        assertEquals(host.app.getString(R.string.network_dns_error), host.top!!.findViewById<TextView>(R.id.tv_ret).text)
        assertNotEquals(true, host.shown(R.id.v_server_ret))
        assertEquals(true, host.shown(R.id.btn_retry))
    }
}
