package com.cytavel.launcher.home

import android.view.ViewGroup
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class HomeAppSlotsJobTest {
    @get:Rule
    val server = ServerRule()

    /** On the device: the promoted music app and one the server does not name. */
    private fun host() = TvHost().install("com.example.music", "音乐台").install("com.example.tools", "工具箱")
        .start(TvHost.home()).settle(1500)

    /** The names in the home page's app slots. */
    private fun slots(host: TvHost): List<String> {
        val row = host.top!!.findViewById<ViewGroup>(R.id.homeAppView)
        return (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
    }

    /** In the app picker: the third app (Launcher, 音乐台, 工具箱). */
    private val pickTools = arrayOf("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")

    @Test
    fun okOpensASlotsAppAndAnEmptySlotTakesTheChosenApp() {
        val host = host().press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        assertEquals("com.example.music", host.outside.last().component?.packageName)

        host.press("DPAD_RIGHT", "DPAD_CENTER").press(*pickTools)
        assertEquals("工具箱", slots(host)[2])
        assertEquals("工具箱", slots(TvHost().start(TvHost.home()).settle(1500))[2])
    }

    @Test
    fun menuOnASlotRemovesRestoresAndReplacesIt() {
        val add = RuntimeEnvironment.getApplication().getString(R.string.home_app_add)
        // the promoted app's dialog: replace, remove
        val host = host().press("DPAD_DOWN", "MENU", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(add, slots(host)[0])
        // the emptied slot's dialog: restore
        host.press("MENU", "DPAD_CENTER")
        assertEquals("演示影视", slots(host)[0])
        host.press("MENU", "DPAD_CENTER").press(*pickTools)
        assertEquals("工具箱", slots(host)[0])
    }
}
