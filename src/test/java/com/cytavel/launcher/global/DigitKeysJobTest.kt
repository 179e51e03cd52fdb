package com.cytavel.launcher.global

import android.content.Intent
import android.net.Uri
import com.cytavel.launcher.direct.DirectActivity
import com.cytavel.launcher.global.router.UriResolver
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.system.cleaner.CleanupQuicklyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Digit keys open the apps set in DirectActivity; server key codes and cytavel links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class DigitKeysJobTest {
    @get:Rule val server = ServerRule()

    private fun home() = TvHost().install("com.example.tv", "Demo TV").start(TvHost.home()).settle(1500)

    private fun TvHost.opened() = outside.lastOrNull()?.component?.packageName

    @Test fun digitKeyOpensTheAppSetInDirectActivity() {
        val host = home()
        host.start(Intent(host.app, DirectActivity::class.java))
        // OK on slot 1 opens the picker; down into its grid, right to "Demo TV", OK sets it.
        host.press("DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "BACK")
        host.press("1")
        assertEquals("com.example.tv", host.opened())
        // The server's key code 183 (desktop config) is quick clean, through the router.
        host.press("PROG_RED")
        assertTrue(host.top.toString(), host.top is CleanupQuicklyActivity)
    }

    @Test fun quickCleanLinkIsDeliveredToItsActivity() {
        val host = TvHost().start(Intent("cytavel.intent.action.VIEW", Uri.parse("cytavel://systemcleanup_quick")))
        assertTrue(host.top.toString(), host.top is CleanupQuicklyActivity)
    }

    @Test fun pkgstartupOpensTheNamedPackageOnly() {
        val host = TvHost().install("com.example.tv", "Demo TV")
        assertTrue(UriResolver(host.app, "cytavel://pkgstartup?pkgname=com.example.tv"))
        assertEquals("com.example.tv", host.settle().opened())
        assertFalse(UriResolver(host.app, "cytavel://pkgstartup?pkgname=com.example.absent"))
        assertFalse(UriResolver(host.app, "cytavel://pkgstartup?action=com.example.NO_SUCH_SCREEN"))
    }
}
