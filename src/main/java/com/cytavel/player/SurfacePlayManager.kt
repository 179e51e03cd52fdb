package com.cytavel.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Binds the live-TV app's player service named by SurfacePlay, hands it the surface of the
 * callback's VideoSurfaceView and drives it with the host's lifecycle and the network state.
 */
object SurfacePlayManager {
    /** Set while a bind request is being made. */
    @JvmField
    val BINDING_FLAG = AtomicBoolean(false)

    @Volatile
    var isResumed = false

    @Volatile
    var binder: IMediaBinder? = null

    /** Runs the player calls in order, on the main thread. */
    var coroutineScope: CoroutineScope? = null

    /** The live-TV app's channels, each "id#from", read when its service connects. */
    var disPlayChannelList: List<String>? = null

    private var context: Context? = null
    private var playCallback: IPlayCallback? = null
    private var connection: ServiceConnection? = null

    fun isInited(): Boolean = connection != null

    fun onInit(ctx: Context, appId: String, surfacePlay: SurfacePlay, playCallback: IPlayCallback) {
        if (isInited() || BINDING_FLAG.getAndSet(true)) return
        context = ctx.applicationContext
        this.playCallback = playCallback
        isResumed = true
        coroutineScope = MainScope()
        bindService(ctx, appId, surfacePlay)
    }

    fun bindServiceWithResult(ctx: Context, appId: String, surfacePlay: SurfacePlay): Boolean {
        val service = surfacePlay.service
        if (service.isNullOrBlank()) return false
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Log.d("SurfacePlay", "onServiceConnected: $name")
                val connected = IMediaBinder.Stub.asInterface(service)
                binder = connected
                disPlayChannelList = try {
                    connected?.displayChannelList
                } catch (e: Throwable) {
                    null
                }
                if (isResumed) play()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.d("SurfacePlay", "onServiceDisconnected: $name")
                binder = null
                playFailure()
            }
        }
        // A relative service name (".PlayService") is taken within appId.
        val intent = Intent().setComponent(ComponentName.createRelative(appId, service))
        val bound = try {
            ctx.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            Log.w("SurfacePlay", "bindService: $intent", e)
            false
        }
        connection = if (bound) conn else null
        return bound
    }

    fun playFailure() {
        playCallback?.onPlayInvalid()
    }

    fun isBinderAvailable(): Boolean = binder?.asBinder()?.isBinderAlive == true

    fun getPlayChanelId(): String? = try {
        binder?.playChannelId
    } catch (e: Throwable) {
        null
    }

    fun openChannel(channelId: String?) {
        binder?.openChannel(channelId)
    }

    /**
     * With a callback, it replaces the one given to onInit.
     */
    fun onResume(playCallback: IPlayCallback? = null) {
        playCallback?.let { this.playCallback = it }
        isResumed = true
        play()
    }

    fun onPause() {
        isResumed = false
        playCallback?.getVideoView()?.pausePlay(binder)
    }

    fun onDestroy() {
        playCallback?.getVideoView()?.stopPlay(binder)
        connection?.let { conn ->
            try {
                context?.unbindService(conn)
            } catch (e: IllegalArgumentException) {
                Log.w("SurfacePlay", "unbindService: ${e.message}")
            }
        }
        playFailure()
        coroutineScope?.cancel()
        coroutineScope = null
        connection = null
        binder = null
        disPlayChannelList = null
        playCallback = null
        context = null
        isResumed = false
    }

    fun onNetConnected() {
        if (isResumed) play()
    }

    fun onNetDisconnected() {
        playCallback?.getVideoView()?.pausePlay(binder)
        playFailure()
    }

    /**
     * Gives the player the surface, then starts it; the view skips both while it has no surface
     * and opens the video itself once the surface is created.
     */
    private fun play() {
        val connected = binder ?: return
        val callback = playCallback ?: return
        val view = callback.getVideoView()
        callback.onPlayStart()
        view.openVideo(connected)
        coroutineScope?.launch {
            view.resumePlay(connected)
            callback.onPlaying()
        }
    }
}
