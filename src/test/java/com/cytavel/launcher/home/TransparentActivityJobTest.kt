/*
 * Starts TransparentActivity as AppManager.openApp does, with the package in the pkgName extra. It
 * checks that the named app is launched outside the program, and that a CleanupAutoAnimView
 * overlay appears only while the cache-clean setting is on, then goes away within a few seconds.
 */
package com.cytavel.launcher.home

import android.content.Intent
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.ui.view.CleanupAutoAnimView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class TransparentActivityJobTest {
    /**
     * Installed so that the launch intent for VIDEO_APP resolves to an activity of another
     * package.
     */
    private val host = TvHost().install(VIDEO_APP, "演示影视")

    /** The settings kept in memory outlive a test, as they would not a new device. */
    @After
    fun tearDown() {
        // The second test turns the setting off, and SettingsDataStore keeps it in memory, so it
        // is set back on.
        SettingsDataStore().setCache(true)
    }

    /** As AppManager.openApp starts it. */
    private fun open() = host.start(Intent(host.app, TransparentActivity::class.java).putExtra("pkgName", VIDEO_APP))

    @Test
    fun theAppOpensAndTheCleanOverlayShowsAWhile() {
        open().settle(1500)
        // The app is not the program's own, so its intent lands in outside rather than on TvHost's
        // stack.
        assertEquals(VIDEO_APP, host.outside.last().component!!.packageName)
        val clean = host.overlays().filterIsInstance<CleanupAutoAnimView>().single()
        assertTrue(clean.findViewById<TextView>(R.id.tv_clean).text.isNotEmpty())
        // After 4000 ms more the overlay has been removed from the WindowManager.
        host.settle(4000)
        assertTrue(host.overlays().none { it is CleanupAutoAnimView })
    }

    @Test
    fun withTheCleanSettingOffOnlyTheAppOpens() {
        // Set before the activity starts, since the value is read once it opens.
        SettingsDataStore().setCache(false)
        open().settle(1500)
        assertEquals(VIDEO_APP, host.outside.last().component!!.packageName)
        assertTrue(host.overlays().none { it is CleanupAutoAnimView })
    }

    private companion object {
        const val VIDEO_APP = "com.example.video"
    }
}
