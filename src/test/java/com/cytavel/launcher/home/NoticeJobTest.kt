package com.cytavel.launcher.home

import android.widget.ProgressBar
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.ShadowTvSurfaceView
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.notice.DownloadNoticeView
import com.cytavel.launcher.notice.NoticeViewManager
import com.cytavel.launcher.notice.ScrollTextNoticeView
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.ui.view.ScrollSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class NoticeJobTest {
    @get:Rule
    val server = ServerRule()

    private val host = TvHost()

    /** A new device: no notice on screen or counted yet (an earlier test's home page leaves them in memory). */
    @Before
    fun setUp() {
        NoticeViewManager.show(null)
        SettingsDataStore().noticeData = ""
    }

    /** The app list kept in memory outlives a test, as it would not a device's process. */
    @After
    fun tearDown() = AppManager.sortedApps.clear()

    @Test
    fun theServersNoticeScrollsInItsOverlay() {
        host.start(TvHost.home()).settle(1500)
        val notice = host.overlays().filterIsInstance<ScrollTextNoticeView>().single()
        val marquee = notice.getChildAt(0) as ScrollSurfaceView
        val screen = shadowOf(marquee).fakeSurfaceHolder as ShadowTvSurfaceView.Screen
        val first = shadowOf(screen.frame!!).getDrawnTextEvent(0)
        host.settle(500)
        val later = shadowOf(screen.frame!!).getDrawnTextEvent(0)
        assertEquals(NOTICE, later.text)
        assertTrue("${later.x} < ${first.x}", later.x < first.x)
    }

    @Test
    fun aNoticeThatScrolledItsTimesTodayIsNotShownAgain() {
        repeat(3) { NoticeViewManager.saveTimes(NOTICE) }
        host.start(TvHost.home()).settle(1500)
        assertTrue(host.overlays().none { it is ScrollTextNoticeView })
    }

    @Test
    fun aDownloadShowsItsProgressOverlay() {
        // The projection app of the top menu (the server's screen config) is not installed: it is downloaded.
        host.start(TvHost.home()).settle(1500)
        host.press("DPAD_UP", *Array(7) { "DPAD_RIGHT" })
        var shown: Pair<CharSequence, Int>? = null
        assertTrue(host.pressUntil("DPAD_CENTER") {
            host.overlays().filterIsInstance<DownloadNoticeView>().firstOrNull()?.let {
                shown = it.findViewById<TextView>(R.id.tv_download_name).text to
                    it.findViewById<ProgressBar>(R.id.pg_download_progress).progress
            }
            shown?.second == 100
        })
        assertEquals("演示直播", shown!!.first)
        host.settle()
        assertTrue(host.overlays().none { it is DownloadNoticeView })
    }

    private companion object {
        /** The notice the stand-in server gives, three times a day. */
        const val NOTICE = "欢迎使用桌面，今晚22:00系统维护。"
    }
}
