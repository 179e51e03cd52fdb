/*
 * Shows a full-screen picture activity after an idle delay taken from settings. startAD posts one
 * cached runnable on the main thread after that delay, and cancelTimer removes it. When the
 * runnable fires, loadData rebuilds screenDatas from local picture files and, if recommendations
 * are on, from image URLs fetched over the network. It then opens ScreenCaptureActivity only if at
 * least one entry was collected.
 */
package com.cytavel.launcher.screen

import android.content.Intent
import com.cytavel.launcher.App
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.module.BannerAdPic
import com.cytavel.launcher.network.module.ScreenResponeData
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.tvcore.util.FileUtils
import com.cytavel.tvcore.util.HandlerUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ScreenManager {
    var screenDatas: ArrayList<BannerAdPic>? = null
    private var showScreenRunnable: Runnable? = null
    /**
     * Default of 10 minutes in milliseconds; startAD replaces it with the setting before each use.
     */
    private var advertisingTime: Long = 10 * 60 * 1000 //默认广告时间
    private var settingDataStore: SettingsDataStore = SettingsDataStore()


    companion object {
        // Shared instance; getInstance exposes it to Java callers under the name requireInstance.
        val instance: ScreenManager = ScreenManager()
        @JvmName("requireInstance") fun getInstance() = instance
    }


    fun startAD() {
        // Converts minutes to milliseconds, e.g. sleepTime 5 gives 5 * 60 = 300, then 300000 ms.
        advertisingTime = (settingDataStore.sleepTime * 60).toLong() * 1000
        // A zero or negative setting turns the feature off and clears any pending post.
        if (advertisingTime <= 0) {
            cancelTimer()
            return
        }
        // Removing first means repeated calls restart the countdown instead of queuing several
        // posts.
        HandlerUtil.getInstance().removeRunnable(
            getDismissRcommendRunnable()
        )
        HandlerUtil.getInstance().mainPostDelay(
            getDismissRcommendRunnable(),
            advertisingTime
        )
    }

    /**
     * Built once and reused, because removeRunnable only matches the same instance that was
     * posted.
     */
    private fun getDismissRcommendRunnable(): Runnable? {
        if (showScreenRunnable == null) {
            showScreenRunnable = Runnable {
                loadData()
            }
        }
        return showScreenRunnable
    }

    fun cancelTimer() {
        HandlerUtil.getInstance().removeRunnable(
           getDismissRcommendRunnable()
        )
    }


    fun loadData() {
        val topActivity = App.getTopActivity()
        val classSimpleName = topActivity?.javaClass?.simpleName
        // Does nothing if the picture activity is already in front, so it is not launched over
        // itself.
        if (classSimpleName == "ScreenCaptureActivity"){
            return
        }
        // Starts a fresh list each run, and local files are added before network URLs.
        screenDatas = ArrayList()
        GlobalScope.launch {
            getFileData()
            if (settingDataStore.isShowRecommend){
                val screenData = getScreenData()
                val screenList = screenData?.data?.screen
                if (!screenList.isNullOrEmpty()) {
                    for (it in screenList) {
                        val bannerAdPic = BannerAdPic()
                        bannerAdPic.netImageUrl = it
                        screenDatas?.add(bannerAdPic)
                    }
                }

            }
            // With no entries the current screen is left as it is.
            if ((screenDatas?.size ?: 0) > 0) {
                // Read again because the front activity may have changed while the data loaded.
                val topActivity = App.getTopActivity()
                topActivity?.startActivity(
                    Intent(
                        topActivity,
                        ScreenCaptureActivity::class.java
                    )
                )
            }
        }
    }

    private suspend fun getScreenData(): ScreenResponeData? {
        return AppNetwork.getScreen(HomeCacheManager.screenLaterUrl)
    }

    private suspend fun getFileData() {
        val picFileLocation = FileUtils.getPicFileLocation(App.instance)
        // A missing folder or an empty listing adds nothing.
        if (picFileLocation != null && picFileLocation.exists()) {
            val files = picFileLocation.listFiles()
            if (files.isNullOrEmpty()) {
                return
            }
            for (file in files) {
                if (file != null && file.exists()) {
                    val bannerAdPic = BannerAdPic()
                    bannerAdPic.file = file
                    screenDatas?.add(bannerAdPic)
                }
            }
        }
    }
}
