package com.cytavel.launcher.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Android's part in a SurfaceView (registered in robolectric.properties): a surface that the host
 * gives once the view is on screen (TvHost), taking the frames drawn into it at the display's
 * rate and keeping the last one.
 */
@Implements(SurfaceView::class)
class ShadowTvSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var view: SurfaceView

    private val screen = Screen()

    @Implementation
    override fun getHolder(): SurfaceHolder = screen

    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = screen

    inner class Screen : FakeSurfaceHolder() {
        private val given by lazy { Surface(SurfaceTexture(false)) }

        /** The last frame posted. */
        @Volatile
        var frame: Canvas? = null

        override fun getSurface(): Surface = given

        override fun lockCanvas(): Canvas {
            Thread.sleep(16)
            return Canvas(Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888))
        }

        override fun unlockCanvasAndPost(canvas: Canvas) {
            frame = canvas
        }
    }
}
