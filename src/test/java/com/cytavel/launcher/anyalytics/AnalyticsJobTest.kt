package com.cytavel.launcher.anyalytics

import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class AnalyticsJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun homeEventsReachTheHubAndTheStandIns() {
        val before = StubServer.hubPosts().size
        val host = TvHost().start(TvHost.home()).settle(4000)
        // The update offered at the start is put off.
        host.press("DPAD_RIGHT", "DPAD_CENTER")

        // The tiles shown are reported to Moneyball, which posts them to the hub, and to AppLog.
        val posts = StubServer.hubPosts().drop(before).joinToString()
        assertTrue(posts, "\"recommend_box\"" in posts && "com.fengyun.live" in posts)
        assertTrue(ShadowLog.getLogsForTag("AppLog").any { "event recommend_box" in it.msg })

        // OK on a promoted app that is not installed (the music tile) downloads it, which Umeng hears of.
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").settle(1000)
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { "home_rec_app_download_start" in it.msg })
    }
}
