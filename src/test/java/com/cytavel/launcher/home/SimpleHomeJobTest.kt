/*
 * Chooses the simple version on the theme setting screen and checks that the home page shown then
 * hosts MiniHomeFragment2, with a clock and the server's weather and tiles.
 */
package com.cytavel.launcher.home

import android.content.Intent
import com.cytavel.launcher.home.fragment.MiniHomeFragment2
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.settings.ThemeModeSettingActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class SimpleHomeJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun theSimpleVersionChosenShowsTheSimpleHome() {
        val host = TvHost()
        // From the entry focused first, DPAD_RIGHT and DPAD_CENTER pick the next entry, and the
        // program then opens HomeActivity.
        host.start(Intent(host.app, ThemeModeSettingActivity::class.java)).press("DPAD_RIGHT", "DPAD_CENTER").settle(1500)
        val home = host.top as HomeActivity
        assertTrue(home.supportFragmentManager.fragments.any { it is MiniHomeFragment2 })
        val texts = host.texts()
        // A two-digit clock, e.g. "09:05" matches but "9:05" does not.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("\\d\\d:\\d\\d")) })
        // Unlike the full home, this layout shows the city and the weather as separate texts.
        assertTrue(texts.toString(), texts.containsAll(listOf("晴 12℃", "北京", "演示影视", "演示音乐")))
    }
}
