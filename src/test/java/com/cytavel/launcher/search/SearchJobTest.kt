/*
 * Checks search: opening SearchActivity from the home top menu, typing on its on-screen keypad,
 * the server's results for that text, and installing a chosen title. An install is followed
 * through PackageInstaller session callbacks. The downloaded APK is then found in filesDir under
 * the MD5 hex of its bytes. Other tests cover a keyword with no match and a title whose package is
 * already installed.
 */
package com.cytavel.launcher.search

import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.View
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class SearchJobTest {
    @get:Rule
    val server = ServerRule()

    /** Install sessions the system reports: "created" and "finished ok|failed". */
    private fun watchInstalls(host: TvHost) = ArrayList<String>().also { events ->
        host.app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { events.add("created") }
            // Badging, active and progress changes are ignored, so the list holds only creation
            // and outcome.
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { events.add(if (success) "finished ok" else "finished failed") }
        })
    }

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun visible(host: TvHost, id: Int) = host.top!!.findViewById<View>(id).isShown

    /** Types X then Y on the keypad (focus starts on O), then goes up to Clear. */
    private fun typeXyAndGoUp(host: TvHost) = host
        .press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        .press("DPAD_DOWN", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER").settle(1000)
        .press("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP")

    @Test
    fun searchFromTopMenuDownloadsAndInstallsTheChosenTitle() {
        val host = TvHost().start(TvHost.home()).settle(1500)
        host.press("DPAD_UP", "DPAD_CENTER").settle(1500)
        assertEquals(SearchActivity::class.java, host.top!!.javaClass)
        assertTrue(host.texts().containsAll(listOf("西游记", "快乐大本营", "流浪地球")))

        typeXyAndGoUp(host)
        // The key text view shows exactly what was typed.
        assertEquals("XY", host.top!!.findViewById<TextView>(R.id.search_keytv).text.toString())
        assertTrue(host.texts().containsAll(listOf("全部“XY”的搜索结果", "西游记")))
        // A recommended title that does not match XY is gone from the screen.
        assertTrue(host.texts().none { it == "流浪地球" })

        // Watching starts only now, so only sessions started by the choice below are counted.
        val installs = watchInstalls(host)
        // Two rights reach the result and OK chooses it; the settle covers both download and
        // install.
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").settle(3000)
        assertEquals(listOf("created", "finished ok"), installs)
        val apk = File("stubs/server/data/files/apk/video.apk").readBytes()
        // Lowercase hex MD5 of the stub APK, two digits per byte, which is the file name the
        // download is expected under.
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        assertTrue(File(host.app.filesDir, "$md5.apk").readBytes().contentEquals(apk))
    }

    @Test
    fun noResultShowsTheFailureTextAndAnEmptyKeywordTheHint() {
        val host = TvHost().start(Intent(TvHost().app, SearchActivity::class.java)).settle(1000)
        // F: no title or initials hold it.
        host.press("DPAD_UP", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").settle(1000)
        // With no match, the failure area shows the search_empty_tip text and the hint area is
        // hidden.
        assertTrue(visible(host, R.id.search_fail))
        assertEquals(host.app.getString(R.string.search_empty_tip), host.top!!.findViewById<TextView>(R.id.tv_error_tip).text)
        assertTrue(!visible(host, R.id.linear_tip))

        // After BACK the keyword is empty. An empty keyword brings back the hint and
        // recommendations and hides the results.
        host.press("BACK").settle(500)
        assertEquals("", host.top!!.findViewById<TextView>(R.id.search_keytv).text.toString())
        assertTrue(visible(host, R.id.linear_tip))
        assertTrue(visible(host, R.id.search_recommend_layout))
        assertTrue(!visible(host, R.id.ll_result))
    }

    @Test
    fun anInstalledAppIsNotDownloadedAgain() {
        // The package the result points to is installed first, so choosing it must start no
        // install session and show no ll_remote_tip.
        val host = TvHost().install("com.example.video", "演示影视")
        host.start(Intent(host.app, SearchActivity::class.java)).settle(1000)
        typeXyAndGoUp(host)
        val installs = watchInstalls(host)
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").settle(1500)
        assertEquals(emptyList<String>(), installs)
        assertTrue(!visible(host, R.id.ll_remote_tip))
    }
}
