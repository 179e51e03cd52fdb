/*
 * Runs the network speed screen with given read and write URLs and a callback that receives the
 * verdict text. The start helper builds the activity and clicks rightBtn to begin the test. Each
 * case then idles the main looper with settleUntil until the callback has fired, and compares the
 * verdict and the summary text with string resources. One case measures against a local
 * StubServer; the other passes empty addresses.
 */
package com.cytavel.system.netspeed

import android.view.View
import android.widget.TextView
import com.cytavel.system.settleUntil
import com.cytavel.tvcore.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetSpeedActivityTest {
    private fun start(readUrl: String, writeUrl: String, onVerdict: (String) -> Unit): NetSpeedActivity {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(NetSpeedActivity::class.java, NetSpeedActivity.newIntent(app, readUrl, writeUrl, onVerdict))
            .setup().get()
        activity.findViewById<View>(R.id.rightBtn).performClick()
        return activity
    }

    @Test
    fun speedTestAgainstALocalServerShowsBothSpeedsAndAVerdict() {
        // The device's traffic counters count what the server receives and sends.
        StubServer.start(0).use { server ->
            val base = "http://127.0.0.1:${server.port()}"
            var verdict: String? = null

            val activity = start("$base/speed/read", "$base/speed/write") { verdict = it }
            // Real transfers happen here, so the limit is raised to 60 seconds from settleUntil's
            // default 30.
            settleUntil(60_000) { verdict != null }

            val rx = activity.findViewById<TextView>(R.id.rxResultText)
            val tx = activity.findViewById<TextView>(R.id.txResultText)
            assertTrue(rx.visibility == View.VISIBLE && rx.text.isNotEmpty())
            assertTrue(tx.visibility == View.VISIBLE && tx.text.isNotEmpty())
            // Downloads of 1 MiB over loopback are far over 100 Mbit/s.
            assertEquals(activity.getString(R.string.net_speed_state14), verdict)
            assertEquals(activity.getString(R.string.net_speed_state25), activity.findViewById<TextView>(R.id.staticsText).text.toString())
        }
    }

    @Test
    fun withoutAddressesTheTestEndsAtOnceInTheSlowestBand() {
        var verdict: String? = null

        val activity = start("", "") { verdict = it }
        // With empty addresses no transfer is made, so 5 seconds is enough for the verdict to
        // arrive.
        settleUntil(5_000) { verdict != null }

        assertEquals(activity.getString(R.string.net_speed_state11), verdict)
        assertEquals(activity.getString(R.string.net_speed_state26), activity.findViewById<TextView>(R.id.staticsText).text.toString())
    }
}
