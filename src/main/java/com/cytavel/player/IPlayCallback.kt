/*
 * Callbacks a host implements to supply the video view and receive playback events.
 */
package com.cytavel.player

interface IPlayCallback {
    fun getVideoView(): VideoSurfaceView
    fun onPlayStart()
    fun onPlaying()
    fun onPlayInvalid()
}
