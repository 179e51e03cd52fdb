/*
 * Tests that InstallManager's install and uninstall calls block their caller until the package
 * installer answers. Each call runs on a helper thread started by startWaiting. Once that thread
 * is parked, the test idles the main looper, where the answer is handled, and reads the returned
 * Boolean with a five-second limit so a call that never returns fails instead of hanging.
 */
package com.cytavel.pkginstaller

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InstallManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller

    /** Runs a waiting call on its own thread and returns once it waits for the system's answer. */
    private fun startWaiting(call: () -> Boolean): FutureTask<Boolean> {
        val task = FutureTask(call)
        val thread = Thread(task).apply { start() }
        // Polls every 10 ms until the thread is WAITING or the task is already done, so the looper
        // below is idled only after the call has started waiting.
        while (thread.state != Thread.State.WAITING && !task.isDone) Thread.sleep(10)
        return task
    }

    @Test
    fun installCommitsTheApkAndWaitsForTheResult() {
        val apk = File(app.filesDir, "app.apk").apply { writeBytes(ByteArray(1000) { 7 }) }

        // Robolectric's session reports success as soon as it is committed.
        val result = startWaiting { InstallManager.installApp(app, apk, true) }
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(result.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun uninstallAsksThePackageInstallerAndWaitsForTheResult() {
        val result = startWaiting { InstallManager.uninstallApp(app, "com.example.tv", true) }
        // Robolectric keeps the status receiver handed to the uninstall; sending it an intent with
        // STATUS_SUCCESS delivers the reply the call waits for.
        shadowOf(installer).getLastUninstalledStatusReceiver("com.example.tv").sendIntent(
            app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS),
            null, null
        )
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(result.get(5, TimeUnit.SECONDS))
    }
}
