/*
 * Relays the download lifecycle of one home app to an optional IDownloadCallback and keeps
 * HomeFragment's videoIsDownload flag and analytics in step. For pos 0 the flag is set on start
 * and cleared on success, cancel and error. On success it records install events labelled by
 * isOperation and pos. On error it shows a connectivity-aware toast and opens the app if it is
 * already installed.
 */
package com.cytavel.launcher.home.fragment

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.task.AppManager
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadCallBack
import java.io.File

/**
 * A pos of -1 or a null isOperation skips the AppTrack events. A null isOperation is labelled the
 * same as false in the other events.
 */
class HomeDownloadCallback(
    private val activity: FragmentActivity,
    private val pkg: String,
    private val name: String,
    private val fragment: HomeFragment,
    private val appData: AppData,
    private val pos: Int,
    private val isOperation: Boolean?,
    private val callback: IDownloadCallback?
) : DownloadCallBack() {
    override fun onStarted() {
        if (pos == 0) {
            fragment.videoIsDownload = true
        }
        callback?.onStart()
    }

    override fun onLoading(downloaded: Long, total: Long) {
        callback?.onLoading(downloaded, total)
    }

    override fun onSuccess(file: File) {
        if (pos == 0) {
            fragment.videoIsDownload = false
        }
        UmengTrack.trackHomeRecDownloaded(activity.baseContext, pkg, name)
        callback?.onSuccess(file)
        val extra = mutableMapOf<String, Any?>(
            "from" to if (isOperation == true) {
                if (pos == 0) "小窗列表" else "右侧运营位"
            } else {
                "常用运营位"
            },
            "appPkg" to pkg,
            "appName" to name
        )
        TeaTrack.trackNewAppEvent("app_install", extra)
        if (isOperation != null && pos != -1) {
            if (isOperation) {
                AppTrack.trackEvent(
                    "recommend_box_install",
                    pkg,
                    (pos + 1).toString(),
                )
            } else {
                AppTrack.trackEvent(
                    "common_box_install",
                    pkg,
                    (pos + 1).toString(),
                )
            }
        }
    }

    override fun onCancelled() {
        if (pos == 0) {
            fragment.videoIsDownload = false
        }
        callback?.onCancelled()
    }

    override fun onError(e: Throwable) {
        Log.e("xp_log", "download fail:$e")
        if (pos == 0) {
            fragment.videoIsDownload = false
        }
        // Connectivity is checked when the error arrives, which picks between a generic failure
        // toast and a no-network toast.
        if (NetworkUtil.isConnected(App.getInstance())) {
            activity.toast(R.string.home_download_failed)
        } else {
            activity.toast(R.string.home_download_failed_no_network)
        }
        callback?.onError(e)
        // If the package is installed despite the download error, it is launched with a source
        // label chosen by isOperation.
        if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
            AppManager.openApp(
                App.getInstance(),
                pkg,
                if (isOperation == true) "首页运营位" else "常用运营位"
            )
        }
    }
}
