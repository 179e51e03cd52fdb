/*
 * Exercises the settings pages end to end on a TV host backed by the test server. It covers the
 * main list and its server-controlled rows, the speed test, the leftover cleaner, a personal
 * switch, the home background, the screensaver time and the SettingsActivity clean. Keys are
 * pressed through TvHost. Results are read from views, from SettingsDataStore and from files on
 * external storage. Function configs given to HomeStatusPresenter decide which rows are listed, so
 * a test that changes one restores it in a finally block.
 */
package com.cytavel.launcher.settings

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.HomeStatusPresenter
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.network.module.FuncConfig
import com.cytavel.launcher.network.module.SettingItemData
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.us.AboutUsActivity
import com.cytavel.system.cleaner.CleanupActivity
import com.cytavel.system.netspeed.NetSpeedActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class SettingsJobTest {
    @get:Rule
    val server = ServerRule()

    /** Presses keys as a remote does, a moment apart. */
    private fun TvHost.keys(vararg keys: String): TvHost {
        // Each key is followed by 500 ms of main-looper time before the next; the host then
        // settles and is returned for chaining.
        keys.forEach { press(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        return settle()
    }

    /** The titles of the settings list's rows (on screen or not). */
    private fun TvHost.rows(): List<String> {
        // Reads the adapter rather than laid-out views, so rows off screen are included.
        val adapter = top!!.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.vgSettings).adapter as NewSettingAdapter
        // Rows with an empty title are left out, so only titled rows are compared.
        return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as SettingItemData).title.takeIf { t -> t.isNotEmpty() } }
    }

    @Test
    fun settingsFromTheTopMenuOpenTheSpeedTestWithTheServersAddressesAndAbout() {
        val host = TvHost().install("com.example.live", "演示直播").start(TvHost.home()).settle(2000)
        // Up reaches the top menu, two rights the settings entry, and OK opens
        // NewSettingsActivity.
        host.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(host.top is NewSettingsActivity)
        // The server's function list turns on boot app, screensaver, shortcuts, network check and speed test.
        assertTrue(host.rows().containsAll(listOf(R.string.lset_item4, R.string.lset_item6, R.string.lset_item7, R.string.lset_item9, R.string.lset_item10).map(host.app::getString)))

        // From the first row (system) down past network, personal, language, boot app, background,
        // screensaver, shortcuts, clean and network check to the speed test.
        host.keys(*Array(10) { "DPAD_DOWN" }, "DPAD_CENTER")
        val speed = host.top!!
        assertTrue(speed is NetSpeedActivity)
        // The read and write URLs arrive in the intent and point at the local test server.
        assertEquals("http://127.0.0.1:18090/speed/read", speed.intent.getStringExtra("read_url"))
        assertEquals("http://127.0.0.1:18090/speed/write", speed.intent.getStringExtra("write_url"))
        // The test measures the device's traffic with the server, far over 100 Mbit/s here.
        host.press("DPAD_CENTER")
        val verdict = speed.findViewById<TextView>(R.id.staticsText)
        // Waits up to 60 settled seconds, and stops waiting once the verdict text is non-empty.
        repeat(60) { if (verdict.text.isEmpty()) host.settle(1000) }
        // Compared with the net_speed_state25 string resource rather than a literal.
        assertEquals(host.app.getString(R.string.net_speed_state25), verdict.text.toString())

        // BACK returns to the list still on the speed-test row; one more down reaches About.
        host.keys("BACK", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(host.top is AboutUsActivity)
    }

    @Test
    fun theCleanRowFindsAndDeletesTheLeftoversOfARemovedApp() {
        // A row of the shipped asset: gitv/cache of com.gitvdemo.video, which is not installed.
        val leftover = File(Environment.getExternalStorageDirectory(), "gitv/cache/poster.jpg")
        leftover.parentFile!!.mkdirs()
        // 40 KiB, so the leftover has a size for the scan to report.
        leftover.writeBytes(ByteArray(40 * 1024))
        val host = TvHost()
        host.start(Intent(host.app, NewSettingsActivity::class.java))
        // From the first row (system) down to the clean row.
        host.keys(*Array(8) { "DPAD_DOWN" }, "DPAD_CENTER")
        // Eight downs from the first row reach the clean row, which opens CleanupActivity.
        val clean = host.top as CleanupActivity
        // The scan counts as done when cleanBtn is shown, checked for up to 30 settled seconds.
        repeat(30) { if (!clean.findViewById<View>(R.id.cleanBtn).isShown) host.settle(1000) }
        // The summary must begin with a scanned count of four.
        assertTrue(clean.findViewById<TextView>(R.id.statText).text.toString().startsWith("共扫描4项"))

        host.press("DPAD_CENTER").settle(2000)
        // Cleaning removes the whole gitv/cache folder, not only the poster file.
        assertFalse(leftover.parentFile!!.exists())
    }

    @Test
    fun aRowTheServerTurnsOffIsNotListed() {
        val host = TvHost()
        // Status 2 on the network-check key hides its row. The finally block sets status 1 again
        // so later tests see the row.
        HomeStatusPresenter.updateStatusFuncConfigs(listOf(FuncConfig(key = HomeStatusPresenter.KEY_NET_CHECK, status = 2)))
        try {
            host.start(Intent(host.app, NewSettingsActivity::class.java))
            assertFalse(host.app.getString(R.string.lset_item9) in host.rows())
            // The speed-test row stays, so only the row turned off is removed.
            assertTrue(host.app.getString(R.string.lset_item10) in host.rows())
        } finally {
            HomeStatusPresenter.updateStatusFuncConfigs(listOf(FuncConfig(key = HomeStatusPresenter.KEY_NET_CHECK, status = 1)))
        }
    }

    @Test
    fun aPersonalSwitchIsStoredAndReadBack() {
        // Starts with the switch on, so one OK on it turns it off.
        SettingsDataStore.setUsbFloatWindowEnabled(true)
        val host = TvHost()
        host.start(Intent(host.app, PersonalSettingsActivity::class.java))
        // The channel-menu rows are hidden: auto play, then the USB window switch.
        host.press("DPAD_DOWN", "DPAD_CENTER")
        assertFalse(SettingsDataStore.isUsbFloatWindowEnabled())

        // Reopening the page reads the stored value back, and the switch icon is drawn from
        // ic_switch_off.
        host.press("BACK").start(Intent(host.app, PersonalSettingsActivity::class.java))
        val icon = host.top!!.findViewById<View>(R.id.uPopSettings).findViewById<ImageView>(R.id.imRight)
        assertEquals(R.drawable.ic_switch_off, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun theChosenBackgroundIsStoredAndShownOnTheHomePage() {
        SettingsDataStore.setSimpleVer(false)
        // Starts from bg1, so the choice made below shows as a change.
        SettingsDataStore.setHomeWindowBackgroundResMain(R.drawable.home_window_bg1)
        val host = TvHost().install("com.example.live", "演示直播").start(TvHost.home()).settle(1000)
        // One right and OK choose the background that is stored as home_window_bg9.
        host.start(Intent(host.app, BackgroundSettingActivity::class.java)).press("DPAD_RIGHT", "DPAD_CENTER")

        assertEquals(R.drawable.home_window_bg9, SettingsDataStore.getHomeWindowBackgroundResMain())
        val home = host.top as HomeActivity
        val root = home.findViewById<View>(R.id.rootView)
        // Choosing leaves HomeActivity on top, with its root view drawn from the new drawable.
        assertEquals(R.drawable.home_window_bg9, shadowOf(root.background).createdFromResId)
    }

    @Test
    fun theScreensaverTimeIsChosenInScreenTimesDialog() {
        // 10 is stored so the dialog opens on it.
        SettingsDataStore().setSleepTime(10)
        val host = TvHost()
        host.start(Intent(host.app, ScreentSettingsActivity::class.java))
        // The dialog opens on the 10 minutes stored; one up is 5.
        host.press("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER")

        assertEquals(5, SettingsDataStore().getSleepTime())
        // The page shows the new time through the screen_settings format string filled with 5.
        assertTrue(host.texts().contains(host.app.getString(R.string.screen_settings, 5)))
    }

    @Test
    fun theGridsCleanDeletesTheJunkItFinds() {
        // The junk is an .apk and a .tmp at the storage root and a .log under Download; photo.jpg
        // must survive.
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val junk = listOf(File(root, "old.apk"), File(root, "Download/run.log"), File(root, "a.tmp"))
        junk.forEach { it.parentFile!!.mkdirs(); it.writeText("junk") }
        val keep = File(root, "photo.jpg").apply { writeText("keep") }

        val host = TvHost()
        host.start(Intent(host.app, SettingsActivity::class.java))
        // Right and OK start the clean, with two seconds for it to scan and delete.
        host.press("DPAD_RIGHT", "DPAD_CENTER").settle(2000)

        junk.forEach { assertFalse(it.path, it.exists()) }
        assertTrue(keep.exists())
    }
}
