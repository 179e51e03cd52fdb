package com.cytavel.launcher.biz

import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.bigdata.ActionTrack
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.utils.IConstant
import com.cytavel.tvcore.network.OkHttpDns
import com.cytavel.tvcore.util.TimeUtil

/**
 * Keeps the app's clock in step with the server's.
 */
object CommonBiz {

    @Volatile
    private var sysTimeSynced = false

    /**
     * True once the server's time has been applied in this process.
     */
    fun isSysTimeSynced(): Boolean = sysTimeSynced

    /**
     * Applies the server time: the system clock is set where the device allows it, else the
     * difference is kept as "diff_time", which App's TimeUtil callback adds to the clock.
     */
    fun setSyncedTime(time: Long) {
        TimeUtil.syncTime(time) { offset ->
            HomeCacheManager.putLong(IConstant.SP_HOME_KEY_DIFF_TIME, offset)
            ActionTrack.syncDiffTime(offset)
        }
        OkHttpDns.getInstance(App.instance).syncTime(time)
        sysTimeSynced = true
    }

    /**
     * Fetches the time from the server's time endpoint; false when it gives none.
     */
    suspend fun syncTime(): Boolean {
        val time = AppNetwork.getTimeInfo()?.stime ?: -1L
        if (time <= 0) {
            return false
        }
        setSyncedTime(time)
        return true
    }

    suspend fun trySyncTimeBeforeRequest() {
        if (!isSysTimeSynced()) {
            syncTime()
        }
    }
}
