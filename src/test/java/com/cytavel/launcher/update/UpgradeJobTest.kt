/*
 * Checks the launcher's upgrade offer against a server rule set to offer an update. A fresh home
 * start shows version 2.0.0 with a focused button, and confirming it leaves an InstallManager log
 * for the apk with status 0. A code stored under the ignore key suppresses the offer, and the
 * parser reports no update for verCode 55.
 */
package com.cytavel.launcher.update

import android.widget.Button
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.tvcore.util.CacheUtil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class UpgradeJobTest {
    @get:Rule
    val server = ServerRule(offerUpdate = true)

    @Test
    fun homeStartOffersTheNewVersionAndConfirmInstallsIt() {
        val host = TvHost().start(TvHost.home()).settle(4000)

        assertTrue(host.texts().toString(), host.texts().any { "2.0.0" in it })
        assertTrue(host.focused() is Button)
        host.press("DPAD_CENTER").settle(500)

        assertTrue(ShadowLog.getLogsForTag("InstallManager").any { "update/56.apk: status 0" in it.msg })
    }

    @Test
    fun anIgnoredVersionIsNotOfferedAgain() {
        val host = TvHost()
        // Written before start so the launch check already sees 56, the same number as in the apk
        // path the first test logs.
        CacheUtil("launch_app_upgrade_cache", host.app).edit { putInt("sp_app_ignore_key", 56) }
        host.start(TvHost.home()).settle(4000)

        assertFalse(host.texts().any { "2.0.0" in it })
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun noNewerVersionIsNoUpdate() {
        assertFalse(ApkUpdateParser().parse("""{"code":0,"data":{"verName":"1.0.53","verCode":55}}""")!!.hasUpdate())
    }
}
