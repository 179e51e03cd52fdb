/*
 * Checks the screensaver: choosing its idle time, the slideshow that opens after that time without
 * a key, and the cases with no pictures. Tests move time forward with TvHost.later and write a
 * picture into the app's picture folder. They read ScreenManager's screenDatas to see what the
 * slideshow holds. Settings kept in static fields are reset after each test, so one test's choices
 * do not carry into the next.
 */
package com.cytavel.launcher.screen

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.settings.ScreentSettingsActivity
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.system.texts
import com.cytavel.tvcore.util.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class ScreensaverJobTest {
    @get:Rule val server = ServerRule()

    /**
     * One minute in milliseconds, the unit passed to later.
     */
    private val minute = 60 * 1000L

    // A new process for each test: the settings the program keeps in static fields (Robolectric
    // keeps them from test to test) back as stored.
    @After fun newProcess() {
        // Restores recommendations on and a 10-minute sleep time, the value twoMinutes expects the
        // dialog to open on.
        SettingsDataStore().apply { isShowRecommend = true; setSleepTime(10) }
    }

    /**
     * Texts inside the focused view, or an empty list when focus is not on a ViewGroup.
     */
    private fun TvHost.focusedTexts() = (focused() as? ViewGroup)?.let { texts(it) }.orEmpty()

    /**
     * Any file in the picture folder counts; ten zero bytes are written as mine.png.
     */
    private fun TvHost.myPicture() = File(FileUtils.getPicFileLocation(app), "mine.png").writeBytes(ByteArray(10))

    /** The screensaver settings, then its time row, 2 minutes in ScreenTimesDialog (10 is chosen). */
    private fun TvHost.twoMinutes() = press("DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_CENTER")

    private fun TvHost.screensaverSettings() = start(Intent(app, ScreentSettingsActivity::class.java))

    @Test
    fun twoMinutesSetInTheSettingsThenTheSlideshowUntilAKey() {
        val host = TvHost().apply { myPicture() }
        // Home, top menu, settings, the screensaver row.
        host.start(TvHost.home()).settle(1500).press("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        // Presses down until the focused row holds the screensaver title, at most 20 times, so the
        // test does not depend on the row's position.
        repeat(20) { if (host.app.getString(R.string.lset_item6) !in host.focusedTexts()) host.press("DPAD_DOWN") }
        host.press("DPAD_CENTER").twoMinutes()
        val settings = host.top as ScreentSettingsActivity

        // Two minutes with no key, the time just chosen, bring up ScreenCaptureActivity.
        host.later(2 * minute).settle(1500)
        val saver = host.top as ScreenCaptureActivity
        // My picture and the server's two, the clock and the weather.
        assertEquals(3, ScreenManager.getInstance().screenDatas!!.size)
        // The clock text is filled in.
        assertTrue(saver.findViewById<TextView>(R.id.txtClock).text.isNotEmpty())
        assertTrue(host.texts().containsAll(listOf("12°", "北京晴")))

        // Any key finishes the slideshow and returns to the settings page it covered.
        host.press("DPAD_DOWN")
        assertTrue(saver.isFinishing)
        assertEquals(settings, host.top)
    }

    @Test
    fun aKeyPutsTheIdleTimeBack() {
        val host = TvHost().screensaverSettings().twoMinutes()
        host.myPicture()
        // A key at 1.5 minutes restarts the count. One minute later (2.5 in all) the settings page
        // is still up. A further minute, two since the key, opens the slideshow.
        host.later(minute + 30_000).press("DPAD_DOWN").later(minute)
        assertTrue(host.top is ScreentSettingsActivity)
        host.later(minute).settle(1500)
        assertTrue(host.top is ScreenCaptureActivity)
    }

    @Test
    fun noPicturesNoScreensaver() {
        // No picture of mine, and the system's pictures switched off.
        val host = TvHost().screensaverSettings().twoMinutes().press("DPAD_DOWN", "DPAD_CENTER")
        // The chosen time passes, yet the settings page stays on top, and screenDatas is an empty
        // list rather than null.
        host.later(2 * minute).settle(1000)
        assertEquals(emptyList<Any>(), ScreenManager.getInstance().screenDatas)
        assertTrue(host.top is ScreentSettingsActivity)
    }

    @Test
    fun theSlideshowWithNoPicturesStillOpensAndCloses() {
        // An empty list is set directly so the activity opens with nothing to show. BACK must then
        // finish it, leaving no activity on top.
        ScreenManager.getInstance().screenDatas = ArrayList()
        val host = TvHost()
        host.start(Intent(host.app, ScreenCaptureActivity::class.java))
        assertTrue(host.top is ScreenCaptureActivity)
        assertTrue(host.press("BACK").top == null)
    }
}
