/*
 * Checks the home page's mini player against the live-TV app that TvHost.liveTv installs with a
 * bound player service holding two channels. Each test starts HOME, lets time pass with settle,
 * then reads what the program set on that service: its surface, volume and channelId. tearDown
 * resets the player binding and AppManager's app list, which are held in memory across tests.
 */
package com.cytavel.launcher.home

import android.view.View
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.task.AppManager
import com.cytavel.player.SurfacePlayManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class MiniPlayerJobTest {
    @get:Rule
    val server = ServerRule()

    private val host = TvHost()

    /** The player binding and the app list kept in memory outlive a test, as they would not a device's process. */
    @After
    fun tearDown() {
        SurfacePlayManager.onDestroy()
        AppManager.sortedApps.clear()
    }

    @Test
    fun miniPlayerPlaysTheLiveAppOnItsSurfaceAndTheMenuChangesChannel() {
        val live = host.liveTv()
        host.start(TvHost.home()).settle(2500)
        assertNotNull(live.surface)
        // The mini player plays on the home page muted, so the service's volume is expected at 0.
        assertEquals(0f, live.volume)

        // DPAD_LEFT brings up the channel menu (fl_recommend, as the old-app test below shows),
        // and DPAD_DOWN moves to the second of liveTv's two channels.
        host.press("DPAD_LEFT", "DPAD_DOWN").settle(600)
        assertEquals("kb-cctv5", live.channelId)
    }

    @Test
    fun aDigitKeyChangesToTheChannelOfThatNumber() {
        val live = host.liveTv()
        host.start(TvHost.home()).settle(2500)
        // The longer settle gives delayed work after the digit key time to fall due before the
        // channel is read.
        host.press("5").settle(3000)
        assertEquals("kb-cctv5", live.channelId)
    }

    @Test
    fun anOldLiveAppPlaysWithoutTheChannelMenu() {
        // versionCode 153 is below liveTv's default of 200.
        val live = host.liveTv(153)
        host.start(TvHost.home()).settle(2500)
        assertNotNull(live.surface)
        host.press("DPAD_LEFT")
        assertEquals(View.GONE, host.top!!.findViewById<View>(R.id.fl_recommend).visibility)
        // No channel was ever set on the service.
        assertNull(live.channelId)
    }
}
