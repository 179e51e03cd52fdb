/*
 * Forwards initialisation, lifecycle and network-state calls unchanged to SurfacePlayManager, so
 * the launcher has one object to call for surface playback.
 */
package com.cytavel.launcher.surface

import android.content.Context

import com.cytavel.player.IPlayCallback
import com.cytavel.player.SurfacePlay
import com.cytavel.player.SurfacePlayManager

object SurfacePlayProxy {

    /**
     * Reports only the manager's own state, with nothing tracked here.
     */
    fun isInited(): Boolean {
        return SurfacePlayManager.isInited()
    }

    fun onInit(ctx: Context, appId: String, surfacePlay: SurfacePlay, playCallback: IPlayCallback) {
        SurfacePlayManager.onInit(ctx, appId, surfacePlay, playCallback)
    }

    /**
     * One onResume overload passes a callback on to the manager, and the other resumes without
     * one.
     */
    fun onResume(playCallback: IPlayCallback) {
        SurfacePlayManager.onResume(playCallback)
    }

    fun onResume() {
        SurfacePlayManager.onResume()
    }

    fun onPause() {
        SurfacePlayManager.onPause()
    }

    fun onDestroy() {
        SurfacePlayManager.onDestroy()
    }

    fun onNetConnected() {
        SurfacePlayManager.onNetConnected()
    }

    fun onNetDisconnected() {
        SurfacePlayManager.onNetDisconnected()
    }
}
