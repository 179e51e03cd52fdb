/*
 * Uses the remote to choose the installed com.example.live on the boot-app screen. It then sends
 * ACTION_BOOT_COMPLETED as a broadcast and expects the last intent sent outside the launcher to
 * name that package.
 */
package com.cytavel.launcher.boot

import android.content.Intent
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
class BootAppJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun theChosenAppStartsAtBoot() {
        val host = TvHost().install("com.example.live", "演示直播").start(TvHost.home()).settle(1000)
        host.start(Intent(host.app, BootAppActivity::class.java))
        // The rows: this launcher, then 演示直播.
        host.press("DPAD_DOWN", "DPAD_CENTER", "BACK")

        // settle(1000) lets the boot handling run before the outgoing intents are read.
        host.start(Intent(Intent.ACTION_BOOT_COMPLETED), broadcast = true).settle(1000)

        assertEquals("com.example.live", host.outside.last().component?.packageName)
    }
}
