/*
 * Forwards named analytics events to MobclickAgent. An event can be sent bare, with one string
 * value, or with a map of package name, display name and launch parameter for the home
 * recommendation download, install and launch steps.
 */
package com.cytavel.launcher.anyalytics.umeng

import android.content.Context

import com.umeng.analytics.MobclickAgent

object UmengTrack {

    fun onEvent(context: Context, event: String) {
        // runCatching drops any exception thrown by the analytics call, so a tracking failure does
        // not reach the caller.
        runCatching {
            MobclickAgent.onEvent(context, event)
        }
    }

    fun onEvent(context: Context, event: String, data: String) {
        runCatching {
            MobclickAgent.onEvent(context, event, data)
        }
    }

    /**
     * Unlike the two onEvent overloads, the track methods call MobclickAgent directly, so
     * exceptions from it propagate to the caller.
     */
    fun trackHomeRecStartDownload(context: Context, packageName: String, name: String) {
        MobclickAgent.onEvent(context, "home_rec_app_download_start", mapOf("pkgName" to packageName, "name" to name))
    }

    fun trackHomeRecDownloaded(context: Context, packageName: String, name: String) {
        MobclickAgent.onEvent(context, "home_rec_app_download_finish", mapOf("pkgName" to packageName, "name" to name))
    }

    fun trackHomeRecInstalled(context: Context, packageName: String, name: String?) {
        MobclickAgent.onEvent(context, "home_rec_app_install_finish", mapOf("pkgName" to packageName, "name" to name))
    }

    fun trackHomeRecLaunch(context: Context, packageName: String, name: String?, param: String?) {
        MobclickAgent.onEvent(
            context,
            "home_rec_app_launch",
            mapOf("pkgName" to packageName, "name" to name, "launchParam" to param)
        )
    }
}
