package com.cytavel.launcher.apps

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.cytavel.launcher.R
import com.cytavel.launcher.apps.fragment.AppMoreFragment
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.task.AppManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The all-apps page, second page of HomeActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class AllAppsJobTest {
    @get:Rule val server = ServerRule()

    private val order get() = AppManager.sortedApps.map { it.pkgName }

    /** The arrows a remote would press to go from the focused tile of the first page to [pkg]'s tile. */
    private fun TvHost.toTile(pkg: String): TvHost {
        val tile = focused()!!
        val from = (tile.parent as RecyclerView).getChildAdapterPosition(tile)
        val to = order.indexOf(pkg)
        repeat(maxOf(0, to / 6 - from / 6)) { press("DPAD_DOWN") }
        repeat(maxOf(0, from / 6 - to / 6)) { press("DPAD_UP") }
        repeat(maxOf(0, to % 6 - from % 6)) { press("DPAD_RIGHT") }
        repeat(maxOf(0, from % 6 - to % 6)) { press("DPAD_LEFT") }
        return this
    }

    private fun allApps(): TvHost {
        // An older build of a promoted app (the server promotes build 2) among the apps.
        val host = TvHost().install("com.example.video", "演示影视", 1)
        for (i in 1..14) host.install("com.example.app%02d".format(i), "App %02d".format(i))
        host.install("com.example.settings", "Sys Settings", system = true)
        // Down past the home app row; the pager settles; down from the promotion row to the first app.
        host.start(TvHost.home()).settle(1500).press("DPAD_DOWN", "DPAD_DOWN").later(600).press("DPAD_DOWN")
        assertEquals(HomeActivity.ITEM_APP_MORE_PAGE, (host.top as HomeActivity).getCurrentPage())
        return host
    }

    @Test fun allAppsOpensMovesToTopAndKeepsTheOrder() {
        val host = allApps()
        val dots = host.top!!.findViewById<VerticalGridView>(R.id.pageIndicatorView)
        assertTrue(dots.isShown && dots.adapter!!.itemCount >= 2)
        // The server's promotions above the apps.
        assertTrue(host.top!!.findViewById<View>(R.id.appListAdItem).isShown)
        assertTrue(host.texts().toString(), "App 03" in host.texts())

        host.toTile("com.example.app03").press("DPAD_CENTER")
        assertEquals("com.example.app03", host.outside.last().component?.packageName)

        host.press("MENU")
        assertTrue(host.texts().containsAll(listOf(R.string.app_top, R.string.app_uninstall, R.string.app_move).map(host.app::getString)))
        host.press("DPAD_CENTER")
        assertEquals("com.example.app03", order[0])
        // The next start loads the apps in the saved order.
        AppManager.sortedApps.clear()
        runBlocking { AppManager.loadAllApps() }
        assertEquals("com.example.app03", order[0])
    }

    @Test fun moveSavesTheNewPlaceAndUninstallActsOnTheChosenApp() {
        val host = allApps()
        val app = order[1]
        // MENU, down past uninstall to move, OK; one step right; OK ends the move.
        host.toTile(app).press("MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(AppMoreFragment.move)
        host.press("DPAD_RIGHT", "DPAD_CENTER")
        assertEquals(2, order.indexOf(app))
        assertEquals(2, AppManager.KV_UTIL.getInt(app, -1))

        host.later(200).press("MENU", "DPAD_DOWN", "DPAD_CENTER").settle(500)
        val installer = shadowOf(host.app.packageManager.packageInstaller)
        assertNotNull(installer.getLastUninstalledStatusReceiver(app))
        // Android removes the package and says so: the page drops it.
        shadowOf(host.app.packageManager).deletePackage(app)
        host.start(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$app")), broadcast = true)
        assertFalse(app in order)
    }

    @Test fun systemTileListsTheSystemApps() {
        val host = allApps()
        host.toTile("").press("DPAD_CENTER")
        assertTrue(host.texts().toString(), "Sys Settings" in host.texts())
        host.press("DPAD_CENTER")
        assertEquals("com.example.settings", host.outside.last().component?.packageName)
    }

    @Test fun theSystemAppsDialogClosesWhenThePageIsMadeAnew() {
        val host = allApps()
        host.toTile("").press("DPAD_CENTER")
        assertTrue("Sys Settings" in host.texts())
        assertFalse("Sys Settings" in host.recreate().texts())
    }

    @Test fun aNewerPromotedBuildIsDownloadedAndInstalled() {
        val host = allApps()
        host.toTile("com.example.video").press("DPAD_CENTER").settle(2000)
        val apks = { host.app.filesDir.list()!!.filter { it.endsWith(".apk") } }
        assertEquals(host.screen(), 1, apks().size)
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)
        // Android installs build 2 and says so: it is opened and the download deleted.
        host.install("com.example.video", "演示影视", 2, added = true).settle(500)
        assertEquals("com.example.video", host.outside.last().component?.packageName)
        assertEquals(0, apks().size)
    }
}
