package com.cytavel.system.netspeed

import android.view.View
import android.widget.TextView
import com.cytavel.system.settleUntil
import com.cytavel.tvcore.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTrafficStats
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetSpeedActivityTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val downloads = AtomicInteger()
    private val uploads = AtomicInteger()

    /** The device's traffic counters, which the server side keeps here as a kernel would. */
    private val received = AtomicLong()
    private val sent = AtomicLong()

    private fun start(readUrl: String, writeUrl: String, onVerdict: (String) -> Unit): NetSpeedActivity {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(NetSpeedActivity::class.java, NetSpeedActivity.newIntent(app, readUrl, writeUrl, onVerdict))
            .setup().get()
        activity.findViewById<View>(R.id.rightBtn).performClick()
        return activity
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun speedTestAgainstALocalServerShowsBothSpeedsAndAVerdict() {
        ShadowTrafficStats.setTotalRxBytes(0)
        ShadowTrafficStats.setTotalTxBytes(0)
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/file") { exchange ->
            downloads.incrementAndGet()
            Thread.sleep(20)
            val body = ByteArray(256 * 1024)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            ShadowTrafficStats.setTotalRxBytes(received.addAndGet(body.size.toLong()).toInt())
        }
        server.createContext("/upload") { exchange ->
            uploads.incrementAndGet()
            val size = exchange.requestBody.readBytes().size
            ShadowTrafficStats.setTotalTxBytes(sent.addAndGet(size.toLong()).toInt())
            Thread.sleep(100)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        var verdict: String? = null

        val activity = start("$base/file", "$base/upload") { verdict = it }
        settleUntil(60_000) { verdict != null }

        assertTrue(downloads.get() > 0 && uploads.get() > 0)
        val rx = activity.findViewById<TextView>(R.id.rxResultText)
        val tx = activity.findViewById<TextView>(R.id.txResultText)
        assertTrue(rx.visibility == View.VISIBLE && rx.text.isNotEmpty())
        assertTrue(tx.visibility == View.VISIBLE && tx.text.isNotEmpty())
        // Some 150 downloads of 256 KiB a second are far over 100 Mbit/s.
        assertEquals(activity.getString(R.string.net_speed_state13), verdict)
        assertEquals(activity.getString(R.string.net_speed_state25), activity.findViewById<TextView>(R.id.staticsText).text.toString())
    }

    @Test
    fun withoutAddressesTheTestEndsAtOnceInTheSlowestBand() {
        var verdict: String? = null

        val activity = start("", "") { verdict = it }
        settleUntil(5_000) { verdict != null }

        assertEquals(activity.getString(R.string.net_speed_state11), verdict)
        assertEquals(activity.getString(R.string.net_speed_state26), activity.findViewById<TextView>(R.id.staticsText).text.toString())
    }
}
