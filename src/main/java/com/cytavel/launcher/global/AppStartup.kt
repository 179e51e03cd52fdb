/*
 * Launches a configured boot app on selected devices, and downloads then installs apps that are
 * not yet installed. tryStartBootAppOnHome checks the device and the App.bootAppLaunched flag, can
 * wait on a coroutine, then calls startBootApp, which reads a saved package name from a cache and
 * opens it. start opens an installed package or falls through to downloadApp, which writes the APK
 * under filesDir, named by its MD5, and drives a progress view from the download callback. The
 * isLoading flag lets one download run at a time, and each end callback (success, cancel, error)
 * clears it.
 */
package com.cytavel.launcher.global

import android.content.Context
import android.os.Build
import android.util.Log
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.BuildConfig
import com.cytavel.launcher.R
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.AppInfoApiModel
import com.cytavel.launcher.network.module.toAppInfoApiModel
import com.cytavel.launcher.notice.DownloadViewManager
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.utils.AuthUtil
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.CacheUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadCallBack
import com.velnera.appengine.download.DownloadManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppStartup {

    /**
     * Holds the model of the download that was started most recently.
     */
    private var downloadingAppData: AppInfoApiModel? = null
    /**
     * Pending delayed boot launch, kept so that a later call can cancel it.
     */
    private var delayBootJob: Job? = null

    /**
     * Always true when BOOT_CONFIG is set. Otherwise true only when brand and model both match one
     * of two fixed pairs. Because && binds tighter than ||, a brand from the first pair with a
     * model from the second pair gives false.
     */
    fun isBootOnHomeLaunched() : Boolean {
        if (BuildConfig.BOOT_CONFIG) {
            return true
        }

        val brand = Build.BRAND
        val model = Build.MODEL
        if (brand == null || model == null) {
            return false
        }
        return brand.contains("HiSTBAndroidV6") && model.contains("EC6110")
                || brand.contains("Fiberhome") && model.contains("HG680-MC")
    }

    /**
     * Does nothing once the boot app has launched or on unselected devices. Any earlier pending
     * job is cancelled first, so repeated calls collapse into the latest. A positive delayTime
     * (default 3000 ms) schedules the launch, while zero or a negative value launches at once on
     * the calling thread.
     */
    fun tryStartBootAppOnHome(delayTime: Long = 3_000L) {
        if (!App.bootAppLaunched && isBootOnHomeLaunched()) {
            delayBootJob?.cancel()

            if (delayTime > 0L) {
                delayBootJob = GlobalScope.launch {
                    delay(delayTime)
                    // The wait runs on GlobalScope's default dispatcher, but the launch itself
                    // runs on Dispatchers.Main.
                    withContext(Dispatchers.Main){
                        startBootApp(App.instance)
                    }
                }
            } else {
                startBootApp(App.instance)
            }
        }
    }

    /**
     * 开机自启应用
     */
    fun startBootApp(context: Context, ignoreLaunchedFlag: Boolean = false): Boolean {
        // Returns true only after asking AppManager to open the cached package. Each early exit
        // returns false: already launched (unless ignoreLaunchedFlag is set), no network, no
        // package saved, or package not installed. Any throwable is logged and also yields false,
        // leaving the launched flag unset.
        try {
            if (!ignoreLaunchedFlag && App.bootAppLaunched) {
                if (Logger.isLoggable(4)) {
                    XLog.log(4, "BootApp: has started boot app,return.")
                }
                return false
            } else if (!NetworkUtil.isConnected(context)) {
                if (Logger.isLoggable(4)) {
                    XLog.log(4, "BootApp: no network, return.")
                }
                return false
            }

            // The boot app is a package name stored under this cache file and key, and null or
            // blank means none is configured.
            val cacheUtil = CacheUtil("launch_auto_app_cache", App.instance)
            val data = cacheUtil.getString("sp_auto_app_key", null)
            if (data.isNullOrBlank()) {
                // 没有设置自启应用
                if (Logger.isLoggable(4)) {
                    XLog.log(4, "BootApp: not config boot app,return.")
                }
                return false
            }

            if (!InstallManager.isAppInstalled(context, data)) {
                // 设置的自启应用没有安装
                if (Logger.isLoggable(4)) {
                    XLog.log(4, "BootApp: the boot app is not install,return.")
                }
                return false
            }

            // The launched flag below is set only after this call returns, so an exception here
            // leaves a later retry possible.
            AppManager.openApp(App.instance, data, App.marketChannel, "设置自启动应用")
            if (Logger.isLoggable(4)) {
                XLog.log(4, "BootApp: try start boot app")
            }

            // 标识已经启动
            App.bootAppLaunched = true
            return true
        } catch (ex: Throwable) {
            ex.printStackTrace()
            if (Logger.isLoggable(6)) {
                XLog.log(6, "BootApp: start boot app error.", ex)
            }
            return false
        }
    }

    /**
     * Returns false only for a blank package. Otherwise it returns true whether the app was opened
     * or a download was requested, even if downloadApp rejected the data.
     */
    fun start(data: AppInfoApiModel, from: String = ""): Boolean {
        val pkg = data.pkg
        if (pkg.isNullOrBlank()) {
            return false
        }

        if (InstallManager.isAppInstalled(App.instance, data.pkg)) {
            AppManager.openApp(App.instance, pkg, from)
        } else {
            downloadApp(data)
        }
        return true
    }

    /**
     * Set when a download starts and cleared in onSuccess, onCancelled and onError.
     */
    private var isLoading = AtomicBoolean(false)
    fun downloadApp(
            data: AppData,
            from: String = "",
            callBack: DownloadCallBack? = null
    ): Boolean {
        // Converts to AppInfoApiModel and delegates, so both overloads share the same checks and
        // the single-download rule.
        return downloadApp(data.toAppInfoApiModel(), from, callBack)
    }

    fun downloadApp(
            data: AppInfoApiModel,
            from: String = "",
            callBack: DownloadCallBack? = null
    ): Boolean {
        val pkg = data.pkg
        val downloadPath = data.url
        val md5 = data.md5
        val appName = data.name
        // All four fields are required. The package is used to reopen on error, the URL is
        // fetched, the MD5 is passed twice and names the file, and the name labels the progress
        // view.
        if (pkg.isNullOrBlank() || downloadPath.isNullOrBlank() || md5.isNullOrBlank() || appName.isNullOrBlank()) {
            Log.d("AppStartup", "downloadApp: 无法下载，url为空 $pkg $downloadPath $md5 $appName")
            return false
        }

        // A request made while another runs shows a toast and still returns true, so the result
        // does not tell a refusal from an accepted download.
        if (isLoading.get()) {
            App.instance.toast("有任务下载中,请稍等")
            return true
        }
        isLoading.set(true)
        downloadingAppData = data
        val instance = DownloadManager.getInstance(App.instance)
        // The log records the plain URL, not the authorised one handed to the download manager.
        val authUrl = AuthUtil.authUrl(downloadPath)
        Log.i("AppStartup", "downloadApp: url=$downloadPath")
        // Target path is filesDir/<md5>.apk; for example, md5 abc123 gives .../files/abc123.apk,
        // so the same MD5 always maps to the same file.
        instance.startDownload(
                authUrl,
                md5,
                md5,
                data.size,
                App.instance.filesDir.absolutePath + File.separator + md5 + ".apk",
                HttpHeader.downloadHeader,
                object : DownloadCallBack() {
                    override fun onStarted() {
                        DownloadViewManager.show()
                        DownloadViewManager.setDownloadName(appName)
                        callBack?.onStarted()
                    }

                    override fun onLoading(current: Long, total: Long) {
                        // Integer percent from current scaled by 100; for example, 512 of 2048
                        // bytes gives 25.
                        val progress = (100 * current / total).toInt()
                        DownloadViewManager.setDownloadProgress(progress)
                        callBack?.onLoading(current, total)
                    }

                    override fun onSuccess(file: File) {
                        Log.i("AppStartup", "downloadApp: 下载成功=$file")
                        // The caller's callback is wrapped so that an exception there cannot stop
                        // installation, hiding the view or clearing the flag.
                        try {
                            try {
                                callBack?.onSuccess(file)
                            } catch (ex: Throwable) {
                                Log.w("Lib", "trySilent: $ex", ex)
                            }
                            // Installation runs on a new thread. isLoading is cleared before it
                            // finishes, so another download can start during install.
                            thread {
                                InstallManager.installApp(App.instance, file, true)
                            }
                            // 关闭下载进度弹窗
                            DownloadViewManager.hide()
                        } finally {
                            isLoading.set(false)
                        }
                    }

                    override fun onCancelled() {
                        isLoading.set(false)
                        try {
                            callBack?.onCancelled()
                        } catch (ex: Throwable) {
                            Log.w("Lib", "trySilent: $ex", ex)
                        }
                        DownloadViewManager.hide()
                    }

                    override fun onError(e: Throwable?) {
                        try {
                            callBack?.onError(e)
                        } catch (ex: Throwable) {
                            Log.w("Lib", "trySilent: $ex", ex)
                        }
                        Log.e("AppStartup", "downloadApp: 下载失败", e)
                        // The toast depends on connectivity at failure time. If the package is
                        // already installed, it is opened anyway, so the user still reaches the
                        // installed copy.
                        try {
                            if (NetworkUtil.isConnected(App.instance)) {
                                App.instance.toast(R.string.home_download_failed)
                            } else {
                                App.instance.toast(R.string.home_download_failed_no_network)
                            }
                            if (InstallManager.isAppInstalled(App.instance, pkg)) {
                                AppManager.openApp(App.instance, pkg, from)
                            }

                            DownloadViewManager.hide()
                        } finally {
                            isLoading.set(false)
                        }
                        e?.printStackTrace()
                    }
                })

        return true
    }
}
