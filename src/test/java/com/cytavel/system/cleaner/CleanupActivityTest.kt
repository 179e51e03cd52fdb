/*
 * Runs the deep-clean screen end to end under Chinese resources. The activity scans on its own,
 * and the test waits with settleUntil until the content container shows. It then presses the clean
 * button and waits until the completion container shows. The first test places a leftover apk of
 * an app that is not installed and checks that its directory is gone and that the callback given
 * to newIntent ran. The second installs a package with files under Android/data and checks that
 * its cache file is deleted while its files directory stays.
 */
package com.cytavel.system.cleaner

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.cytavel.system.settleUntil
import com.cytavel.tvcore.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "zh-rCN")
class CleanupActivityTest {

    @Test
    fun deepCleanScansAndDeletesLeftoversOfARemovedApp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A row of the shipped asset: dangbei/apk of com.dangbeimarket, which is not installed.
        val leftover = File(Environment.getExternalStorageDirectory(), "dangbei/apk/market.apk")
        leftover.parentFile!!.mkdirs()
        leftover.writeBytes(ByteArray(4096))
        var completed = false

        val activity = Robolectric.buildActivity(CleanupActivity::class.java, CleanupActivity.newIntent(app) { completed = true })
            .setup().get()
        // The scan's work goes on in the background, so the main looper keeps being idled until
        // results are shown instead of asserting at once.
        settleUntil { activity.findViewById<View>(R.id.contentContainer).visibility == View.VISIBLE }
        // One row for each point with nothing found, two for the leftovers (header and one app).
        val stat = activity.findViewById<TextView>(R.id.statText).text.toString()
        assertTrue(stat, stat.startsWith("共扫描4项"))

        activity.findViewById<View>(R.id.cleanBtn).performClick()
        settleUntil { activity.findViewById<View>(R.id.completeContainer).visibility == View.VISIBLE }
        // The parent directory is checked, not the file, so the whole leftover directory has to be
        // removed.
        assertFalse(leftover.parentFile!!.exists())
        assertTrue(completed)
    }

    @Test
    fun deepCleanEmptiesAnAppsCacheAndKeepsItsFiles() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
        })
        val data = File(Environment.getExternalStorageDirectory(), "Android/data/com.example.notes")
        val cache = File(data, "cache/tmp.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val notes = File(data, "files/notes.db").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }

        val activity = Robolectric.buildActivity(CleanupActivity::class.java, CleanupActivity.newIntent(app) {}).setup().get()
        settleUntil { activity.findViewById<View>(R.id.contentContainer).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.cleanBtn).performClick()
        settleUntil { activity.findViewById<View>(R.id.completeContainer).visibility == View.VISIBLE }
        assertFalse(cache.exists())
        // Both files are 4096 bytes; only the one under cache may go, so deletion depends on the
        // directory, not the size.
        assertTrue(notes.exists())
    }
}
