/*
 * Throttles and serializes time syncs triggered by broadcasts. onReceive drops a request if a sync
 * succeeded within the last 3 s or there is no network. Otherwise, under lock, it counts the
 * request as pending while a sync runs, or marks a sync as running and starts syncImpl. syncImpl
 * calls CommonBiz.syncTime in a coroutine. On success it records the time and clears pending
 * requests. Finally it clears isSyncing, and tryRetry starts one more run per pending request. All
 * state lives in the companion, so it is shared by every receiver instance.
 */
package com.cytavel.launcher.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.elvishew.xlog.XLog
import com.cytavel.launcher.biz.CommonBiz
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.NetworkUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * 时间同步广播接收者。
 */
class TimeSyncReceiver : BroadcastReceiver() {

    companion object {

        /**
         * Set only after a successful sync. The 3 s throttle applies only once this is true.
         */
        private var hasSyncTime = false

        private val lock = Any()

        private var isSyncing = false

        /**
         * Requests that arrive during a running sync. A success resets this to 0, so those
         * requests cause no rerun.
         */
        private var syncPendingCount = 0

        /**
         * Uses elapsedRealtime, which includes deep sleep.
         */
        private var lastRequestSyncTime = 0L

        private const val ACTION_APP_STARTED = "com.cytavel.launcher.action.APP_STARTED"

        fun sendAppStarted(context: Context) {
            // setPackage limits delivery to receivers in this app's package.
            context.sendBroadcast(Intent(ACTION_APP_STARTED).setPackage(context.packageName))
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val action = intent?.action
        if (action.isNullOrBlank()) {
            return
        }
        if (Logger.isLoggable(3)) {
            XLog.log(3, "TimeSyncReceiver: onReceive action=${action}")
        }
        // For example, after a success at elapsed 100,000, a broadcast at 102,000 is dropped
        // (2,000 < 3,000), but one at 104,000 goes through.
        if ((hasSyncTime
                        &&
                        SystemClock.elapsedRealtime() - lastRequestSyncTime < 3 * 1000)
                ||
                !NetworkUtil.isConnected(context)) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, "TimeSyncReceiver: 已经同步过并且同步时间没超过3s，或者当前无网络，不做处理")
            }
            return
        }
        // The check and the set share one lock, so two broadcasts cannot both start a sync.
        synchronized(lock) {
            if (isSyncing) {
                syncPendingCount++
                if (Logger.isLoggable(3)) {
                    XLog.log(3, "TimeSyncReceiver: 当前已经在同步中，不做处理，计数+1")
                }
                return
            } else {
                isSyncing = true
            }
        }
        syncImpl()
    }

    private fun syncImpl() {
        // GlobalScope keeps the coroutine independent of the receiver, and onReceive returns at
        // once.
        GlobalScope.launch {
            try {
                val result = CommonBiz.syncTime()
                if (result) {
                    synchronized(lock) {
                        if (Logger.isLoggable(3)) {
                            XLog.log(3, "TimeSyncReceiver: syncImpl -> success")
                        }
                        hasSyncTime = true
                        lastRequestSyncTime = SystemClock.elapsedRealtime()
                        syncPendingCount = 0
                    }
                } else {
                    if (Logger.isLoggable(3)) {
                        XLog.log(3, "TimeSyncReceiver: syncImpl -> invalidate")
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                if (Logger.isLoggable(3)) {
                    XLog.log(3, "TimeSyncReceiver: syncImpl -> error $e")
                }
            } finally {
                // finally runs after success, a false result or an exception, so isSyncing is
                // cleared in every case.
                synchronized(lock) {
                    isSyncing = false
                    tryRetry()
                }
            }
        }
    }

    private fun tryRetry() {
        // For example, two requests during a failed sync leave a count of 2. Each tryRetry takes
        // one and starts a run, 2→1 and then 1→0. The next check finds 0 and stops.
        if (syncPendingCount <= 0) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, "TimeSyncReceiver: tryRetry -> no request.")
            }
            return
        }
        // tryRetry is called while already holding lock, and synchronized is reentrant, so this
        // does not block.
        synchronized(lock) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, "TimeSyncReceiver: tryRetry -> sync")
            }
            syncPendingCount = max(0, syncPendingCount - 1)
            isSyncing = true
            syncImpl()
        }
    }
}
