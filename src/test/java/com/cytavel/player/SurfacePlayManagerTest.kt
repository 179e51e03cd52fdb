/*
 * Checks that SurfacePlayManager binds a player service in another package, passes it the video
 * view's surface, mutes it and starts playback. Robolectric answers a bind to that package's
 * PlayService with the binder of a LiveTvPlayerService. The manager's calls therefore land on an
 * object whose surface, volume, playing flag and channels the test can read. The view's holder
 * callbacks are fired by hand, the main looper is idled so the bind completes, and the playback
 * callback's events are recorded in order. onDestroy runs after each test because the manager is
 * reached without an instance and so outlives a single test.
 */
package com.cytavel.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SurfacePlayManagerTest {

    @After
    fun tearDown() = SurfacePlayManager.onDestroy()

    @Test
    fun bindsTheLiveAppServiceAndHandsItTheSurface() {
        val app: Application = RuntimeEnvironment.getApplication()
        // The live-TV app's player service, as the test's installed app serves it.
        val liveApp = "com.fengyun.live"
        val component = ComponentName(liveApp, "$liveApp.PlayService")
        val service = Robolectric.setupService(LiveTvPlayerService::class.java)
        service.channels.add("cctv1#yunhai")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(component), component, service.onBind(Intent())
        )

        val view = VideoSurfaceView(app)
        val surface = Surface(SurfaceTexture(false))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        // Firing surfaceCreated on the view's registered callbacks gives the view a surface before
        // onInit, the same object later expected on the service.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        val events = mutableListOf<String>()
        val callback = object : IPlayCallback {
            override fun getVideoView() = view
            override fun onPlayStart() { events += "start" }
            override fun onPlaying() { events += "playing" }
            override fun onPlayInvalid() { events += "invalid" }
        }

        // The relative ".PlayService" together with liveApp names the component registered above,
        // so the bind reaches that service.
        SurfacePlayManager.onInit(app, liveApp, SurfacePlay(1L, ".PlayService"), callback)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(SurfacePlayManager.isBinderAvailable())
        assertSame(surface, service.surface)
        assertEquals(0f, service.volume)
        assertTrue(service.playing)
        assertEquals(listOf("start", "playing"), events)
        assertEquals(listOf("cctv1#yunhai"), SurfacePlayManager.disPlayChannelList)
    }
}
