/*
 * Sends analytics for an app recommended on the home screen as its download starts and finishes,
 * and handles a failed download by opening the app if it is already installed. The constructor
 * values are carried into every event, and progress and cancellation are ignored.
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

/**
 * 首页推荐应用下载回调
 */
class FloatAppDownloadCallBack(
    private val pkg: String,
    private val name: String,
    private val from: String,
    private val position: Int
) : DownloadCallBack() {
    override fun onStarted() {
        UmengTrack.trackHomeRecStartDownload(App.getInstance(), pkg, name)
    }

    override fun onLoading(current: Long, total: Long) {}

    override fun onSuccess(file: File) {
        UmengTrack.trackHomeRecDownloaded(App.getInstance(), pkg, name)
        val eventBundle: MutableMap<String, Any?> = mutableMapOf()
        eventBundle["from"] = from
        eventBundle["appPkg"] = pkg
        eventBundle["appName"] = name
        TeaTrack.trackNewAppEvent("app_install", eventBundle)
        // 埋点
        if (position != -1) {
            // Only a real slot in the recommend box is reported, with a 1-based position: position
            // 0 is sent as "1", and -1 sends nothing.
            AppTrack.trackEvent("recommend_box_install", pkg, (position + 1).toString())
        }
    }

    override fun onError(throwable: Throwable) {
        //下载失败之后, 再次判断是否已安装, 已安装则直接打开
        if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
            // The app can be present even though the download failed, so the user still gets it
            // opened with the same source tag.
            AppManager.openApp(App.getInstance(), pkg, from)
        }
    }

    override fun onCancelled() {}
}
