/*
 * Handles downloads started from floating app entries. It sends analytics when a download starts
 * and when it succeeds. If a download fails, it launches the app when it is already installed. The
 * from label given by the caller tags both the install event and the fallback launch.
 */
package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.task.AppManager
import com.cytavel.pkginstaller.InstallManager
import com.velnera.appengine.download.DownloadCallBack
import java.io.File

class StartDownloadFloatAppCallback(
    private val pkg: String,
    private val name: String,
    private val from: String,
    private val position: Int
) : DownloadCallBack() {

    override fun onStarted() {
        UmengTrack.trackHomeRecStartDownload(App.getInstance(), pkg, name)
    }

    /**
     * Progress is ignored here, and so is cancellation below. Nothing beyond tracking is updated.
     */
    override fun onLoading(current: Long, total: Long) {
    }

    override fun onSuccess(file: File?) {
        UmengTrack.trackHomeRecDownloaded(App.getInstance(), pkg, name)
        TeaTrack.trackNewAppEvent(
            "app_install", mutableMapOf("from" to from, "appPkg" to pkg, "appName" to name)
        )
        // A position of -1 means there is no slot to report. Otherwise the slot is one-based, so
        // position 0 is sent as "1".
        if (position != -1) {
            AppTrack.trackEvent("recommend_box_install", pkg, "${position + 1}")
        }
    }

    override fun onCancelled() {
    }

    override fun onError(error: Throwable?) {
        // After a failed download, an app that is already installed is opened instead, tagged with
        // the same from label.
        if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
            AppManager.openApp(App.getInstance(), pkg, from)
        }
    }

}
