/*
 * Starts HOME with the local server running, checks a server tile is shown, then presses down
 * twice to reach the all-apps page.
 */
package com.cytavel.launcher.home

import com.cytavel.launcher.App
import com.cytavel.launcher.apps.fragment.AppMoreFragment
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class StartTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun homeShowsTheServersTilesAndDownPastTheAppRowOpensAllApps() {
        val host = TvHost()
        // Robolectric builds the Application from the manifest, so this checks the manifest names
        // App.
        assertTrue(host.app is App)

        host.start(TvHost.home()).settle(1500)
        val home = host.top as HomeActivity
        assertTrue(host.texts().toString(), "演示直播" in host.texts())

        // The first DPAD_DOWN leaves the tile row and the second passes the app row onto the
        // all-apps page.
        host.press("DPAD_DOWN", "DPAD_DOWN")
        assertEquals(HomeActivity.ITEM_APP_MORE_PAGE, home.getCurrentPage())
        assertTrue(home.supportFragmentManager.fragments.any { it is AppMoreFragment && it.isVisible })
    }
}
