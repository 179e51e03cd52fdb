/*
 * Runs AppRubbishCleaner's scan over files placed in Robolectric's external storage and checks the
 * per-app totals it reports. Rows come from an asset shipped with the app. For a default row,
 * whether the package is installed decides if its directory counts; CLEAN and DONTCLEAN rows count
 * or skip the directory regardless.
 */
package com.cytavel.system.cleaner

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Environment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppRubbishCleanerTest {

    @Test
    fun aRuleMatchesLeftoversOfRemovedAppsAndCleanRulesEvenWhenInstalled() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Rows of the shipped asset; the second and third apps are installed.
        listOf("com.ktcp.video", "com.smile.gifmaker").forEach {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        val root = Environment.getExternalStorageDirectory()
        // Makes parent directories first, then writes size zero bytes, so the sizes reported are
        // exact byte counts.
        fun put(path: String, size: Int) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        put("dangbei/apk/a.apk", 1000)      // removed app, default rule: a leftover
        put("dangbei/apk/b.apk", 500)
        put("Tencent/ktcp/log/x.log", 10)   // installed app, default rule: kept
        put("kwai/.cache/v.tmp", 20)        // installed app, CLEAN rule: a leftover
        put("ota/update.zip", 30)           // DONTCLEAN rule: kept

        val point = CleanPoint("leftovers", AppRubbishCleaner(app, emptyList()), object : CleanPoint.OnCleanStatusChangeListener {})
        // scan runs inside runBlocking, and results are keyed by app name, so the two apk files
        // under one directory appear summed: 1000 + 500 = 1500.
        val found = runBlocking { point.cleaner.scan(point) }.associate { it.name to it.size }

        assertEquals(mapOf("当贝市场" to 1500L, "快手" to 20L), found)
    }
}
