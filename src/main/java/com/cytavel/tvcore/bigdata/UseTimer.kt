/*
 * Measures app usage time on a background handler thread. Each 30-second tick adds 30 s to a
 * counter kept in MMKV, and every 5-minute boundary reports an interval event. On start, a total
 * left over from the previous run is reported once and then cleared.
 */
package com.cytavel.tvcore.bigdata

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.tencent.mmkv.MMKV

/**
 * 使用时常统计
 */
class UseTimer(
    var track: ITrack,
) {
    interface ITrack {
        /** 使用时常统计*/
        fun trackUseTime(type: Int, duration: Long)
    }

    companion object {
        const val SP_USE_ACTION_NAME = "sp_use_action"

        const val SP_USE_ACTION_KEY_ACTIVE_TIME = "active_time"

        const val TYPE_USE_TIME_TOTAL = 0x02
        const val TYPE_USE_TIME_INTERVAL = 0x01

        /** 每五分钟统计一次应用使用时长 */
        const val INTERVAL_DURATION = 5 * 60 * 1000L
        /** 定时监听进程的最小间隔 */
        const val MIN_INTERVAL_DURATION = 30 * 1000L

        const val MSG_MIN_INTERVAL_TRACK = 0x00
    }

    var mmkv: MMKV? = null
    var workerHandler: WorkerHandler? = null
    /** 从app冷启动开始累积的时长, 存mmkv不丢失*/
    var curUseTime = 0L

    fun start() {
        // start runs only once: after mmkv or workerHandler is set, later calls return at once,
        // even if the earlier attempt failed partway.
        if (mmkv != null || workerHandler != null) {
            return
        }
        runCatching {
            mmkv = MMKV.mmkvWithID(SP_USE_ACTION_NAME)
            mmkv?.let {
                // -1 marks "no stored total". The value is removed after it is reported, so it is
                // not reported twice.
                val lastTotalTime = it.decodeLong(SP_USE_ACTION_KEY_ACTIVE_TIME, -1L)
                if (lastTotalTime != -1L) {
                    track.trackUseTime(TYPE_USE_TIME_TOTAL, lastTotalTime)
                    it.removeValueForKey(SP_USE_ACTION_KEY_ACTIVE_TIME)
                }
            }
            val timerThread = HandlerThread("UseTimeThread")
            timerThread.start()
            workerHandler = WorkerHandler(timerThread.looper)
            workerHandler?.sendEmptyMessageDelayed(MSG_MIN_INTERVAL_TRACK, MIN_INTERVAL_DURATION)
        }.onFailure {
            it.printStackTrace()
        }
    }

    inner class WorkerHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_MIN_INTERVAL_TRACK -> {
                    // curUseTime starts at 0 each process, so the persisted total covers only the
                    // current run.
                    curUseTime = curUseTime.plus(MIN_INTERVAL_DURATION)
                    mmkv?.encode(SP_USE_ACTION_KEY_ACTIVE_TIME, curUseTime)

                    // With 30 s ticks, the tenth tick brings curUseTime to 300000, which divides
                    // evenly by 300000, so one 5-minute interval is reported.
                    if (curUseTime % INTERVAL_DURATION == 0L) {
                        track.trackUseTime(TYPE_USE_TIME_INTERVAL, INTERVAL_DURATION)
                    }

                    // The handler re-arms itself, so ticks keep coming every 30 s on the timer
                    // thread.
                    workerHandler?.sendEmptyMessageDelayed(MSG_MIN_INTERVAL_TRACK, MIN_INTERVAL_DURATION)
                }
            }
        }
    }
}
