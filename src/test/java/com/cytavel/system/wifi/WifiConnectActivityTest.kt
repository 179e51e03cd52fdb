/*
 * Tests the Wi-Fi connect screen's password checks and its forget dialog. The screen reads its
 * network from WifiManagerDelegate.currentAccessPoint, so each case sets that before building the
 * activity. The connect helper then types a password, presses connect and returns the error hint
 * if one is visible. Whether a configuration reached Robolectric's WifiManager shows whether the
 * password was accepted.
 */
package com.cytavel.system.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cytavel.tvcore.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WifiConnectActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Types [password] for a network with [capabilities] and returns the hint shown, "" for none. */
    private fun connect(capabilities: String, password: String): String {
        WifiManagerDelegate.currentAccessPoint = AccessPoint(app, scanResult("Office", capabilities, -60))
        val activity = Robolectric.buildActivity(WifiConnectActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.input).setText(password)
        activity.findViewById<View>(R.id.connect).performClick()
        val hint = activity.findViewById<TextView>(R.id.errorHint)
        return if (hint.visibility == View.VISIBLE) hint.text.toString() else ""
    }

    @Test
    fun aPskPasswordNeedsEightCharacters() {
        assertEquals("输入密码位数不足，最少8位", connect("[WPA2-PSK-CCMP]", "1234567"))
        // A refused password leaves the configured list empty.
        assertEquals(emptyList<Any>(), wifiManager.configuredNetworks)
    }

    @Test
    fun aWepKeyMustHaveAKeyLength() {
        assertEquals("密码位数不合法，请检查", connect("[WEP]", "abcdef"))
        // Six characters are refused while five are accepted, so WEP length is not checked as a
        // simple minimum.
        assertEquals("", connect("[WEP]", "abcde"))
        // The key is stored in double quotes, the form WifiConfiguration uses for an ASCII key.
        assertEquals("\"abcde\"", wifiManager.configuredNetworks.single().wepKeys[0])
    }

    @Test
    fun theForgetDialogClosesWhenTheScreenIsMadeAnew() {
        wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"Office\"" })
        // Building the access point from a saved configuration makes clicking positiveBtn open the
        // remove_alert dialog instead of connecting.
        WifiManagerDelegate.currentAccessPoint = AccessPoint(app, wifiManager.configuredNetworks.single())
        val screen = Robolectric.buildActivity(WifiConnectActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.positiveBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(screen.get().supportFragmentManager.findFragmentByTag("remove_alert"))
        // recreate destroys and rebuilds the activity; the check after it requires that the dialog
        // does not come back with the new instance.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("remove_alert"))
    }
}
