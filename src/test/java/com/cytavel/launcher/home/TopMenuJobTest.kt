/*
 * Opens every entry of the top menu from the home page in turn and checks where each leads.
 * Program screens must end up as TvHost's top activity, the projection app leaves the program, and
 * the last entry opens RegionSelectDialog. Each entry is reached afresh through choose, so the
 * activity opened before it has to be finished and popped first.
 */
package com.cytavel.launcher.home

import androidx.fragment.app.FragmentActivity
import com.cytavel.launcher.file.FileManagerActivity
import com.cytavel.launcher.home.fragment.RegionSelectDialog
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.search.SearchActivity
import com.cytavel.launcher.settings.NewSettingsActivity
import com.cytavel.launcher.settings.ThemeModeSettingActivity
import com.cytavel.launcher.settings.remote.RemoteActivity
import com.cytavel.system.cleaner.CleanupQuicklyActivity
import com.cytavel.system.wifi.WifiSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class TopMenuJobTest {
    @get:Rule
    val server = ServerRule()

    private val host = TvHost()

    /** The app list kept in memory outlives a test, as it would not a device's process. */
    @After
    fun tearDown() = AppManager.sortedApps.clear()

    /** DPAD_UP from the home page opens the top menu; the entry [index] places along is chosen. */
    private fun choose(index: Int) {
        host.press("DPAD_UP")
        // Each DPAD_RIGHT moves one entry, so for choose(3) DPAD_RIGHT is pressed three times
        // after DPAD_UP.
        repeat(index) { host.press("DPAD_RIGHT") }
        host.press("DPAD_CENTER").settle(600)
    }

    @Test
    fun eachTopMenuEntryOpensItsScreen() {
        // The server's screen config names the projection app, installed here.
        host.install("com.example.live", "演示直播").start(TvHost.home()).settle(1500)
        // Listed in the menu's order from left to right. Index 0 is the entry focused right after
        // DPAD_UP.
        val screens = listOf(
            SearchActivity::class.java, CleanupQuicklyActivity::class.java, NewSettingsActivity::class.java,
            FileManagerActivity::class.java, WifiSettingsActivity::class.java, ThemeModeSettingActivity::class.java,
            RemoteActivity::class.java,
        )
        screens.forEachIndexed { index, screen ->
            choose(index)
            // The activity checked is the one TvHost has on top of its stack.
            assertEquals(screen, host.top!!.javaClass)
            host.top!!.finish()
            // Settling lets TvHost pop the finished activity and resume the home page, so the next
            // choose starts from there.
            host.settle()
        }
        // Index 7 is the projection app. It belongs to another package, so TvHost records its
        // intent in outside instead of starting an activity.
        choose(screens.size)
        assertEquals("com.example.live", host.outside.last().component!!.packageName)
        // Index 8, the weather entry, opens the region dialog on the home page itself.
        choose(screens.size + 1)
        val home = host.top as FragmentActivity
        assertTrue(home.supportFragmentManager.fragments.any { it is RegionSelectDialog && it.isVisible })
    }
}
