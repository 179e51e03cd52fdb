/*
 * Checks the quick clean: starting CleanupQuicklyActivity stops background processes of other
 * apps, shows a toast with the memory freed and finishes. The custom ActivityManager shadow raises
 * available memory from FREE_BEFORE to FREE_AFTER once a package's background processes are
 * killed. The expected toast text is therefore CleanupBiz's message for that 200 MiB difference.
 */
package com.cytavel.system.cleaner

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Process
import android.widget.TextView
import com.cytavel.system.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [CleanupQuicklyActivityTest.FreeingActivityManager::class])
class CleanupQuicklyActivityTest {

    /**
     * As a device would: it reports each process's memory, and stopping an app's background
     * processes frees the memory they held.
     */
    @Implements(ActivityManager::class)
    class FreeingActivityManager : ShadowActivityManager() {
        @Implementation
        fun getProcessMemoryInfo(pids: IntArray): Array<Debug.MemoryInfo> = Array(pids.size) { Debug.MemoryInfo() }

        @Implementation
        override fun killBackgroundProcesses(packageName: String) {
            super.killBackgroundProcesses(packageName)
            // super runs first so the default bookkeeping still happens; only then is available
            // memory raised, so any reading after a kill sees FREE_AFTER.
            setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = FREE_AFTER })
        }
    }

    @Test
    fun quickCleanStopsAnotherAppAndToastsTheMemoryFreed() {
        val app = RuntimeEnvironment.getApplication()
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val shadow = shadowOf(activityManager)
        shadow.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = FREE_BEFORE })
        // The first process is taken as the app in front, which is never stopped.
        shadow.setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName)),
            ActivityManager.RunningAppProcessInfo("com.example.player", 4321, arrayOf("com.example.player")),
        ))

        val activity = Robolectric.buildActivity(CleanupQuicklyActivity::class.java).setup().get()
        settleUntil { activity.isFinishing }

        // 4321 is the pid given to the second process; the first carries this process's own pid.
        assertTrue(ShadowProcess.wasKilled(4321))
        val toast = ShadowToast.getLatestToast()
        // The toast may carry its own TextView or plain text, so the view is tried first and the
        // shadow's text second.
        val text = (toast.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
        assertEquals(CleanupBiz.getFriendlyCleanMessage(app, FREE_AFTER - FREE_BEFORE), text)
    }

    private companion object {
        /**
         * 300 MiB and 500 MiB in bytes; the freed amount the message is built for is 500 − 300 =
         * 200 MiB, 209715200 bytes.
         */
        const val FREE_BEFORE = 300L * 1024 * 1024
        const val FREE_AFTER = 500L * 1024 * 1024
    }
}
