/*
 * Decides, once per run of the process, what to open when this receiver gets a broadcast. If no
 * auto-start app is stored, it opens this app. If the boot home screen has already been launched,
 * it reopens this app only when no activity is left. With a network connection it tries to start
 * the stored boot app. Without one, it waits for later broadcasts for up to a minute and then
 * opens this app. LAUNCH_FLAG lets only one broadcast act at a time. The branches that clear it
 * let a later broadcast try again.
 */
package com.cytavel.launcher.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.global.AppStartup
import com.cytavel.lib.core.app.AppManager
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.AppUtil
import com.cytavel.tvcore.util.CacheUtil
import com.cytavel.tvcore.util.NetworkUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 开机启动接收器，处理设备启动完成后的相关操作
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        /**
         * A time window in milliseconds, counted from App.firstBootTime, not a retry count.
         */
        private const val MAX_BOOT_RETRY = 60 * 1000L
        
        // 静态变量，用于保证只执行一次自启动
        private val LAUNCH_FLAG = AtomicBoolean(false)

        /**
         * The message lambda runs only when level 4 is loggable, so the string is not built
         * otherwise.
         */
        fun log(msg: () -> String) {
            if (Logger.isLoggable(4)) {
                XLog.log(4, "BootReceiver: ${msg()}")
            }
        }
    }

    /**
     * 接收广播，处理自启动逻辑
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // 记录第一次启动时间
            if (App.firstBootTime == -1L) {
                // -1 marks the time as not yet set, so only the first broadcast records it.
                // uptimeMillis does not count deep sleep.
                App.firstBootTime = SystemClock.uptimeMillis()
            }

            // compareAndSet comes last, so a broadcast with a null context or intent never takes
            // the flag.
            if (context != null && intent != null && LAUNCH_FLAG.compareAndSet(false, true)) {
                val bootApp = CacheUtil("launch_auto_app_cache", App.instance).getString("sp_auto_app_key", null)

                // 根据存储的自启动应用进行不同逻辑处理
                when {
                    bootApp.isNullOrBlank() -> {
                        log { "boot app is null, openMyself" }
                        // The launch runs on a new thread so onReceive returns without waiting on
                        // it.
                        thread {
                            log { "boot app is null, openMyself invoke" }
                            AppUtil.openMyself(context)
                        }
                    }

                    // 已在首页启动过
                    AppStartup.isBootOnHomeLaunched() -> {
                        log { "isBootOnHomeLaunched return, openMyself" }
                        thread {
                            log { "isBootOnHomeLaunched, openMyself invoke" }
                            // 当前还存活的栈中没有activity，则打开自己
                            if (AppManager.activityStack.size <= 0) {
                                AppUtil.openMyself(context)
                            }
                        }
                    }

                    // 网络连接情况下
                    NetworkUtil.isConnected(context) -> {
                        log { "isConnected startBootApp" }
                        // 如果启动失败则置为初始状态，以便下次收到广播时重新启动
                        if (!AppStartup.startBootApp(context, false)){
                            // Clearing the flag lets the next broadcast attempt the boot app
                            // again.
                            LAUNCH_FLAG.set(false)
                        }
                    }

                    // 无网络环境则进行重试
                    SystemClock.uptimeMillis() - App.firstBootTime < MAX_BOOT_RETRY -> {
                        log { "MAX_BOOT_RETRY wait next" }
                        LAUNCH_FLAG.set(false)
                    }

                    // 超过最大重试时间，打开我自己
                    else -> {
                        log { "no network , openMyself" }
                        thread {
                            log { "no network , openMyself invoke" }
                            AppUtil.openMyself(context)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            log { "boot receiver logic error. $e" }
        }
    }
}
