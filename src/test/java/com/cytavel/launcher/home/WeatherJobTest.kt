package com.cytavel.launcher.home

import android.os.Looper
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class WeatherJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun theCityChosenInTheRegionDialogHasItsWeatherShown() {
        val host = TvHost().start(TvHost.home()).settle(1500)
        assertTrue(host.texts().toString(), "北京 晴 12℃" in host.texts())
        // the top menu's last entry, the weather, opens the region dialog
        host.press("DPAD_UP").press(*Array(8) { "DPAD_RIGHT" }).press("DPAD_CENTER")
        assertTrue(host.texts().toString(), host.texts().containsAll(listOf("北京", "上海", "广东", "四川")))
        // province 广东, held long enough for its cities to load, then its first city
        host.press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        host.press("DPAD_RIGHT", "DPAD_CENTER").settle(1000)
        assertTrue(host.texts().toString(), "广州 小雨 25℃" in host.texts())
    }
}
