/*
 * Passes download lifecycle events from the download engine on to an optional IDownloadCallback,
 * and records analytics on success. When pos is 0 it also keeps the fragment's videoIsDownload
 * flag in step: the flag is set on start and cleared on success, cancel or error. On error it
 * shows a toast that depends on whether the network is up. If the package is already installed, it
 * opens that app instead.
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

class StartDownloadCallback(
    private val activity: FragmentActivity,
    private val pkg: String,
    private val name: String,
    private val fragment: BaseHomeMainFragment,
    private val appData: AppData,
    private val pos: Int,
    private val isOperation: Boolean?,
    private val callback: IDownloadCallback?
) : DownloadCallBack() {

    override fun onStarted() {
        // Only position 0 drives videoIsDownload. Every ending callback below clears it again, so
        // the flag stays true only while that download is running.
        if (pos == 0) {
            fragment.videoIsDownload = true
        }
        callback?.onStart()
    }

    override fun onLoading(current: Long, total: Long) {
        callback?.onLoading(current, total)
    }

    override fun onSuccess(file: File) {
        if (pos == 0) {
            fragment.videoIsDownload = false
        }
        UmengTrack.trackHomeRecDownloaded(activity.baseContext, pkg, name)
        callback?.onSuccess(file)
        TeaTrack.trackNewAppEvent(
            "app_install", mutableMapOf(
                "from" to if (isOperation == true) {
                    if (pos == 0) {
                        "小窗列表"
                    } else {
                        "右侧运营位"
                    }
                } else {
                    "常用运营位"
                },
                "appPkg" to pkg,
                "appName" to name
            )
        )
        // A null isOperation or a pos of -1 skips slot tracking. The slot is reported one-based,
        // so pos 2 is sent as "3".
        if (isOperation != null && pos != -1) {
            if (isOperation) {
                AppTrack.trackEvent("recommend_box_install", pkg, "${pos + 1}")
            } else {
                AppTrack.trackEvent("common_box_install", pkg, "${pos + 1}")
            }
        }
    }

    override fun onCancelled() {
        if (pos == 0) {
            fragment.videoIsDownload = false
        }
        callback?.onCancelled()
    }

    override fun onError(error: Throwable) {
        Log.e("xp_log", "download error minihome: $error")
        if (pos == 0) {
            fragment.videoIsDownload = false
        }
        // Connectivity is checked when the failure happens, to choose between the two failure
        // messages.
        if (NetworkUtil.isConnected(App.getInstance())) {
            activity.toast(R.string.home_download_failed)
        } else {
            activity.toast(R.string.home_download_failed_no_network)
        }
        callback?.onError(error)
        // Even though the download failed, a package that is already installed is launched. The
        // source label depends only on whether isOperation is true.
        if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
            AppManager.openApp(
                App.getInstance(),
                pkg,
                if (isOperation == true) {
                    "首页运营位"
                } else {
                    "常用运营位"
                }
            )
        }
    }

}
