package com.cytavel.launcher.home

import com.cytavel.launcher.R
import com.cytavel.launcher.home.fragment.HomeFragment
import com.cytavel.launcher.home.manager.HomeDataPresenter
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class HomeDataJobTest {
    @get:Rule
    val server = ServerRule()

    /** On the device: an app the server's black list hides and another. */
    private fun host() = TvHost().install("com.example.hidden", "隐藏应用").install("com.example.tools", "工具箱")
        .start(TvHost.home())

    @Test
    fun homeShowsWhatTheServerGives() {
        val host = host().settle(1500)
        val texts = host.texts()
        // home config: desktop name and tiles; weather of the IP's city; app-list config: its black list
        assertTrue(texts.toString(), texts.containsAll(listOf("演示桌面", "演示直播", "演示影视", "演示音乐", "北京 晴 12℃", "工具箱")))
        assertFalse(texts.toString(), "隐藏应用" in texts)
        // function list: search and remote push, off until it turns them on
        val menu = host.press("DPAD_UP").texts()
        assertTrue(menu.toString(), menu.containsAll(listOf(host.app.getString(R.string.overlay_menu_search),
            host.app.getString(R.string.overlay_menu_rpush))))
    }

    /** Each time the network comes back the notices are set up again: one task polls, the earlier ones stop. */
    @Test
    fun oneNoticeTaskPollsHoweverOftenItIsSetUp() {
        val host = host().settle(1000)
        val presenter = (host.top as HomeActivity).supportFragmentManager.fragments
            .filterIsInstance<HomeFragment>().single().mHomeDataPresenter
        val task = HomeDataPresenter::class.java.getDeclaredField("noticeTask").apply { isAccessible = true }
        val first = task.get(presenter) as TimerTask
        presenter.initNoticeConfig()
        presenter.initNoticeConfig()
        assertFalse("the first task still polls", first.cancel())
        assertTrue((task.get(presenter) as TimerTask).cancel())
    }
}
