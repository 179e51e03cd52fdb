/*
 * Tests how the home page handles promoted apps served by the test server. A promoted app that is
 * not installed is downloaded as an .apk into filesDir and handed to the package installer. Once
 * the package is reported added, the app is opened and the .apk deleted. An installed GITV build
 * whose channel metadata has another value brings a toast and an uninstall request. After
 * ACTION_PACKAGE_REMOVED, a new install session starts.
 */
package com.cytavel.launcher.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.task.AppManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class HomeAppDownloadTest {
    @get:Rule
    val server = ServerRule()

    /** The app list kept in memory outlives a test, as it would not a device's process. */
    @After
    fun tearDown() = AppManager.sortedApps.clear()

    @Test
    fun aPromotedAppNotInstalledIsDownloadedInstalledOpenedAndItsApkDeleted() {
        val host = TvHost().start(TvHost.home()).settle(1500).press("DPAD_DOWN", "DPAD_CENTER").settle(2000)
        // A lambda, so each call lists the directory again before and after the install.
        val apks = { host.app.filesDir.list()!!.filter { it.endsWith(".apk") } }
        assertEquals(1, apks().size)
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)

        // Android installs the package and says so.
        host.install("com.example.video", "演示影视", 2, added = true).settle(500)
        assertEquals("com.example.video", host.outside.last().component?.packageName)
        assertEquals(0, apks().size)
    }

    @Test
    fun aWrongChannelBuildOfACheckedAppIsUninstalledAndDownloadedAgain() {
        val host = TvHost().install(GITV, "演示影院", 2)
        // Sets the installed package's metadata channel to "another", a value that leads the
        // launcher into its channel-mismatch path.
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(GITV).applicationInfo.metaData =
            Bundle().apply { putString("channel", "another") }
        // The fourth tile promotes it.
        host.start(TvHost.home()).settle(3000).press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(host.app.getString(R.string.home_channel_not_match), (ShadowToast.getLatestToast().view as TextView).text)
        // A recorded uninstall status receiver for GITV shows an uninstall was requested.
        assertNotNull(shadowOf(host.app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(GITV))

        // Android removes the package and says so: the right build is downloaded and installed.
        shadowOf(host.app.packageManager).deletePackage(GITV)
        host.start(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$GITV")), broadcast = true).settle(2000)
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)
    }

    private companion object {
        const val GITV = "com.gitvdemo.video"
    }
}
