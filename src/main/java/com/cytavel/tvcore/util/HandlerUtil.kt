/*
 * Runs work either on the main thread, through a Handler bound to the main Looper, or on one
 * background thread, where tasks run one at a time in submission order. The post-and-clear methods
 * first remove pending posts of the same Runnable, so repeated calls leave only the latest. After
 * release, executeSingle silently drops work, while the handler still accepts new posts.
 */
package com.cytavel.tvcore.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HandlerUtil private constructor() {

    val handler: Handler
    private var singlePool: ExecutorService?

    init {
        handler = Handler(Looper.getMainLooper())
        singlePool = Executors.newSingleThreadExecutor()
    }

    companion object {
        private var mUtil: HandlerUtil? = null

        /**
         * The instance is built on first use under the class lock, and later calls return the same
         * object.
         */
        fun getInstance(): HandlerUtil {
            if (mUtil == null) {
                synchronized(HandlerUtil::class.java) {
                    if (mUtil == null) {
                        mUtil = HandlerUtil()
                    }
                }
            }
            return mUtil ?: throw NullPointerException()
        }

        val instance: HandlerUtil @JvmName("instance") get() = getInstance()
    }

    fun executeSingle(runnable: Runnable?) {
        runnable ?: return
        singlePool?.execute(runnable)
    }

    fun postAndClearTask(runnable: Runnable?) {
        // removeCallbacks matches by object identity, so a fresh lambda on each call does not
        // clear earlier posts.
        removeRunnable(runnable)
        mainPost(runnable)
    }

    fun delayPostAndClearTask(runnable: Runnable?, delayTime: Long) {
        removeRunnable(runnable)
        mainPostDelay(runnable, delayTime)
    }

    fun mainPost(runnable: Runnable?) {
        if (runnable == null) {
            return
        }
        handler.post(runnable)
    }

    fun removeRunnable(runnable: Runnable?) {
        if (runnable == null) {
            return
        }
       handler.removeCallbacks(runnable)
    }

    fun mainPostDelay(runnable: Runnable?, delayTime: Long) {
        if (runnable == null) {
            return
        }
       handler.postDelayed(runnable, delayTime)
    }

    fun release() {
        try {
            // A null token removes every pending callback and message on this shared handler,
            // including those posted by other callers.
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // shutdown lets queued tasks finish but rejects new ones, and nulling the field turns
            // executeSingle into a no-op.
            singlePool?.shutdown()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            singlePool = null
        }
    }

    interface RequestCallBack {
        fun callResp(resp: Any?)
    }

}
