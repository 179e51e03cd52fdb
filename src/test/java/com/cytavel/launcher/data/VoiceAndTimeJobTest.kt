/*
 * Drives two launcher entry points through TvHost. The APP_STARTED broadcast must resync the clock
 * from the test server. A voice intent started as a service must open the settings screen named by
 * its cmd extra. The clock test first stores an hour's offset and moves the clock ten minutes on.
 * It then expects the synced flag to be set and TimeUtil.getNowTime to be back within ten seconds
 * of the device clock.
 */
package com.cytavel.launcher.data

import android.content.Intent
import com.cytavel.launcher.biz.CommonBiz
import com.cytavel.launcher.boot.BootAppActivity
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.settings.SettingsActivity
import com.cytavel.launcher.utils.IConstant
import com.cytavel.tvcore.util.TimeUtil
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class VoiceAndTimeJobTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Builds the intent each voice test sends to the launcher's package, and only cmd changes. For
     * example, system_setting must open SettingsActivity and boot_start must open BootAppActivity.
     */
    private fun voice(cmd: String) = Intent("com.iflytek.xiri.semantic.transmission")
        .setPackage("com.cytavel.launcher").putExtra("semantic_type", "local_skill").putExtra("cmd", cmd)

    @Test
    fun theAppStartedBroadcastPutsTheClockRightFromTheServer() {
        val host = TvHost()
        // The launcher's clock runs an hour ahead, and any earlier sync is long past.
        HomeCacheManager.putLong(IConstant.SP_HOME_KEY_DIFF_TIME, 3_600_000L)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))

        host.start(Intent("com.cytavel.launcher.action.APP_STARTED").setPackage(host.app.packageName), broadcast = true)
            .settle(1500)

        assertTrue(CommonBiz.isSysTimeSynced())
        assertTrue(abs(TimeUtil.getNowTime() - System.currentTimeMillis()) < 10_000)
    }

    @Test
    fun voiceCommandsOpenTheSettingsScreensTheyName() {
        val host = TvHost().start(voice("system_setting"), service = true)
        assertTrue(host.top is SettingsActivity)

        host.start(voice("boot_start"), service = true)
        assertTrue(host.top is BootAppActivity)
    }
}
