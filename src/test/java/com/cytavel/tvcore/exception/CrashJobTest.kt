/*
 * Checks that, once a TvHost exists, an uncaught exception on a thread leaves exactly one report
 * in CrashHandler's crash directory, naming the package, the thread and the exception.
 */
package com.cytavel.tvcore.exception

import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class CrashJobTest {
    @Test
    fun anUncaughtExceptionLeavesAReport() {
        val host = TvHost()
        // A device has room on its storage.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)

        // join returns only after the thread has died, and the uncaught-exception handler runs on
        // that thread before it dies, so the report exists by then.
        thread(name = "crash-job") { throw IllegalStateException("launcher crashed") }.join()

        val report = CrashHandler.getCrashDir().listFiles()!!.single().readText()
        assertTrue(report.startsWith("#++++++++++Record By OkNote(CrashHandler)"))
        assertTrue("# PKG NAME: ${host.app.packageName}" in report)
        assertTrue("# CRASH THREAD: crash-job" in report && "IllegalStateException: launcher crashed" in report)
    }
}
