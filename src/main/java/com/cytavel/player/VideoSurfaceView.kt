/*
 * A SurfaceView that hands its drawing surface to the shared IMediaBinder held by
 * SurfacePlayManager. When the surface is created, it stores the holder and, if the manager
 * reports resumed, opens video on it. When the surface is destroyed, it drops the holder and
 * releases the binder. The play, pause and stop calls act only while both a holder and a binder
 * are present, and every binder error is logged rather than thrown.
 */
package com.cytavel.player

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlinx.coroutines.launch

class VideoSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : SurfaceView(context, attrs, defStyle) {

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; each play method checks it before
     * touching the binder.
     */
    private var surfaceHolder: SurfaceHolder? = null

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            Log.d("SurfacePlay", "surfaceCreated")
            this@VideoSurfaceView.surfaceHolder = holder
            // When the manager is not resumed, the holder is kept but nothing is opened here.
            if (SurfacePlayManager.isResumed) {
                openVideo(SurfacePlayManager.binder)
            }
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            w: Int,
            h: Int,
        ) {
            Log.d("SurfacePlay", "surfaceChanged")
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Log.d("SurfacePlay", "surfaceDestroyed")
            this@VideoSurfaceView.surfaceHolder = null
            try {
                val binder = SurfacePlayManager.binder
                // The binder is released as the surface goes away; any error is only logged.
                binder?.release()
            } catch (e: Throwable) {
                Log.w("SurfacePlay", "surfaceDestroyed: ${e.message}")
            }
        }

    }

    init {
        holder.addCallback(surfaceCallback)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    fun openVideo(binder: IMediaBinder?) {
        Log.d("SurfacePlay", "openVideo: $surfaceHolder, $binder")
        if (null == surfaceHolder || null == binder) {
            return
        }
        // Binder calls run in the manager's coroutine scope; if that scope is null, the launch is
        // skipped and nothing opens.
        SurfacePlayManager.coroutineScope?.launch {
            try {
                // Steps run in order: release, mute, then attach the surface, which is read again
                // when the coroutine runs.
                binder.release()
                binder.setVolume(0f)
                binder.setSurface(surfaceHolder?.surface)
            } catch (e: Throwable) {
                Log.w("SurfacePlay", "openVideo: ${e.message}")
            }
        }
    }

    fun resumePlay(binder: IMediaBinder?) {
        Log.d("SurfacePlay", "resumePlay: $surfaceHolder, $binder")
        if (null == surfaceHolder || null == binder) {
            return
        }
        // Unlike openVideo, this and the pause and stop calls run on the caller's thread.
        try {
            binder.start()
        } catch (e: Throwable) {
            Log.w("SurfacePlay", "resumePlay: ${e.message}")
        }
    }

    fun pausePlay(binder: IMediaBinder?) {
        Log.d("SurfacePlay", "pausePlay: $surfaceHolder, $binder")
        if (null == surfaceHolder || null == binder) {
            return
        }
        try {
            binder.pause()
        } catch (e: Throwable) {
            Log.w("SurfacePlay", "pausePlay: ${e.message}")
        }
    }

    fun stopPlay(binder: IMediaBinder?) {
        Log.d("SurfacePlay", "stopPlay: $surfaceHolder, $binder")
        if (null == surfaceHolder || null == binder) {
            return
        }
        try {
            binder.stop()
        } catch (e: Throwable) {
            Log.w("SurfacePlay", "stopPlay: ${e.message}")
        }
    }
}
