/*
 * Drives the Wi-Fi list screen on a 1920x1080 TV configuration, with Robolectric's WifiManager
 * supplying scan results and saved networks. The first test waits until both scanned names are
 * drawn, then opens the secured network's row. It builds the connect screen from the intent the
 * list started and checks that a typed password saves a quoted SSID and key and enables that
 * network. The second test saves a network, opens it from the list, confirms forget in the
 * remove_alert dialog and checks that the saved list is empty. Rows are found through their SSID
 * text.
 */
package com.cytavel.system.wifi

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cytavel.system.settleUntil
import com.cytavel.system.texts
import com.cytavel.tvcore.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class WifiSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Test
    fun listShowsScannedNetworksAndAPasswordConnectsToOne() {
        shadowOf(wifiManager).setScanResults(listOf(scanResult("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), scanResult("Cafe", "[ESS]", -80)))

        val settings = Robolectric.buildActivity(WifiSettingsActivity::class.java).setup().get()
        // The list may fill after setup, so the main looper is idled until the second name appears
        // before any text is read.
        settleUntil { "Cafe" in texts(settings.window.decorView) }
        val shown = texts(settings.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf(settings.getString(R.string.wifi_switch), "HomeNet", "Cafe")))

        // The secured network asks for its password on the connect screen.
        rowOf(settings.window.decorView, "HomeNet").performClick()
        // Robolectric records the started intent instead of launching it, so the connect screen is
        // built by hand from that intent.
        val intent = shadowOf(settings).nextStartedActivity
        val connect = Robolectric.buildActivity(WifiConnectActivity::class.java, intent).setup().get()
        connect.findViewById<EditText>(R.id.input).setText("secret123")
        connect.findViewById<View>(R.id.connect).performClick()

        val saved = wifiManager.configuredNetworks.single()
        assertEquals("\"HomeNet\"", saved.SSID)
        assertEquals("\"secret123\"", saved.preSharedKey)
        // lastEnabledNetwork pairs the enabled id with a flag; its first part must be the id of
        // the network just saved.
        assertEquals(saved.networkId, shadowOf(wifiManager).lastEnabledNetwork.first)
        assertTrue(connect.isFinishing)
    }

    @Test
    fun aSavedNetworkIsForgottenAfterConfirming() {
        wifiManager.addNetwork(WifiConfiguration().apply {
            SSID = "\"Garage\""
            preSharedKey = "\"secret123\""
            // WPA_PSK key management marks the saved network as secured, matching the capabilities
            // of its scan result.
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        })
        shadowOf(wifiManager).setScanResults(listOf(scanResult("Garage", "[WPA2-PSK-CCMP][ESS]", -50)))

        val settings = Robolectric.buildActivity(WifiSettingsActivity::class.java).setup().get()
        settleUntil { "Garage" in texts(settings.window.decorView) }
        rowOf(settings.window.decorView, "Garage").performClick()
        val connect = Robolectric.buildActivity(WifiConnectActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        connect.window.decorView.findViewsWithText(connect.getString(R.string.wifi_forget)).single().performClick()
        // Idling runs the pending fragment transaction so findFragmentByTag can see the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = connect.supportFragmentManager.findFragmentByTag("remove_alert") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.positiveBtn).performClick()

        assertEquals(emptyList<Any>(), wifiManager.configuredNetworks)
        assertTrue(connect.isFinishing)
    }

    /** The list row that shows [ssid]. */
    private fun rowOf(root: View, ssid: String): View {
        // The SSID may appear in other views, so only the view with id wifiSsid is taken; single
        // throws if there is none or more than one.
        var row: View = root.findViewsWithText(ssid).single { (it as TextView).id == R.id.wifiSsid }
        // Walks up until the parent is the recycler, so the returned view is the recycler's direct
        // child, the row that takes the click.
        while ((row.parent as View).id != R.id.recycler) row = row.parent as View
        return row
    }
}

/**
 * Builds a ScanResult for tests. The last BSSID octet is the SSID's hashCode masked to 8 bits in
 * hex and padded to two digits, so different names usually get different BSSIDs. A hash ending
 * 0x34 gives "34"; one ending 0x0A gives "a", padded to "0a".
 */
fun scanResult(ssid: String, capabilities: String, level: Int) = ScanResult().apply {
    SSID = ssid
    BSSID = "02:00:00:00:00:" + (ssid.hashCode() and 0xFF).toString(16).padStart(2, '0')
    this.capabilities = capabilities
    this.level = level
}

/**
 * Wraps the platform call, which fills a list passed in, so callers get the list back;
 * FIND_VIEWS_WITH_TEXT matches by displayed text.
 */
private fun View.findViewsWithText(text: String): List<View> =
    ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
