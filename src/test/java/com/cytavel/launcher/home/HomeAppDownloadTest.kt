package com.cytavel.launcher.home

import android.content.Intent
import android.net.Uri
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class HomeAppDownloadTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun aPromotedAppNotInstalledIsDownloadedInstalledOpenedAndItsApkDeleted() {
        val host = TvHost().start(TvHost.home()).settle(1500).press("DPAD_DOWN", "DPAD_CENTER").settle(2000)
        val apks = { host.app.filesDir.list()!!.filter { it.endsWith(".apk") } }
        assertEquals(1, apks().size)
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)

        // Android installs the package and says so.
        host.install("com.example.video", "演示影视", 2)
            .start(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.video")), broadcast = true)
            .settle(500)
        assertEquals("com.example.video", host.outside.last().component?.packageName)
        assertEquals(0, apks().size)
    }
}
