/*
 * Exercises DirectActivity, where digit slots map to package names kept in
 * GlobalData.directStartupCache(), keyed by the digit as a string. Each test first puts its slots
 * in a known state. It then checks three things: picking an app for an empty slot and opening it
 * with the digit key, the slot menu's replace and remove items, and that open dialogs do not come
 * back when the activity is recreated.
 */
package com.cytavel.launcher.direct

import android.content.Intent
import com.cytavel.launcher.R
import com.cytavel.launcher.data.GlobalData
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class DirectJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun anAppSetOnSlotOneOpensWithDigitOne() {
        GlobalData.directStartupCache().remove("1")
        val host = TvHost().install("com.example.live", "演示直播").start(TvHost.home()).settle(1000)
        host.start(Intent(host.app, DirectActivity::class.java))
        // Slot 1 is empty: OK opens the picker; down into its apps (this launcher, then 演示直播).
        host.press("DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        // The picker stores the chosen package under the slot's key, "1".
        assertEquals("com.example.live", GlobalData.directStartupCache().getString("1", null))

        host.press("1").settle(800)
        assertEquals("com.example.live", host.outside.last().component?.packageName)
    }

    @Test
    fun theSlotMenuOffersReplaceAndRemoveAndRemoveEmptiesTheSlot() {
        GlobalData.directStartupCache().putString("1", "com.example.live")
        val host = TvHost().install("com.example.live", "演示直播")
        host.start(Intent(host.app, DirectActivity::class.java))

        host.press("MENU")
        val menu = host.texts()
        assertTrue(menu.containsAll(listOf(host.app.getString(R.string.app_replace), host.app.getString(R.string.app_remove))))
        assertFalse(host.app.getString(R.string.app_move) in menu)

        // One step down from the first menu item reaches remove. OK then empties slot 1, so
        // getString falls back to its default, null.
        host.press("DPAD_DOWN", "DPAD_CENTER")
        assertNull(GlobalData.directStartupCache().getString("1", null))
    }

    @Test
    fun aSlotDialogClosesWhenThePageIsMadeAnewAndOpensAgain() {
        GlobalData.directStartupCache().putString("1", "com.example.live")
        GlobalData.directStartupCache().remove("2")
        val host = TvHost().install("com.example.live", "演示直播")
        host.start(Intent(host.app, DirectActivity::class.java))
        val replace = host.app.getString(R.string.app_replace)
        // Slot 1's menu, then slot 2's picker, each open when the page is made anew.
        assertTrue(replace in host.press("MENU").texts())
        // recreate() rebuilds the activity without the dialog. A further MENU press opens it
        // again.
        assertFalse(replace in host.recreate().texts())
        assertTrue(replace in host.press("MENU").texts())
        // The picker's tabs: 应用 (apps) and 系统 (system).
        host.press("BACK", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue("系统" in host.texts())
        assertFalse("系统" in host.recreate().texts())
    }
}
