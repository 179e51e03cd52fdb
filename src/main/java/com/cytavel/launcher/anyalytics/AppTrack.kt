/*
 * Builds analytics events for promoted apps shown in three home-screen areas and sends them to
 * several trackers. trackShow walks each list and emits a box event for each item that has a
 * promotion package, with a 1-based position. trackEvent picks a promotion map by the event's name
 * prefix and takes the app name and version from the installed app when there is one. It then
 * sends the same map to TeaTrack and ActionTrack. trackInstall and trackLaunch report only
 * packages found in PromotionDataManager's combined promotions, and the remaining helpers build
 * parameter maps or guard Moneyball calls.
 */
package com.cytavel.launcher.anyalytics

import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.bigdata.ActionTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.home.manager.PromotionDataManager
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.task.AppManager
import com.velnera.analytics.Moneyball

object AppTrack {

    /**
     * Event names share a prefix per area (common_, recommend_, second_), and trackEvent relies on
     * that prefix to choose the promotion map, so any new event must keep it.
     */
    private const val EVENT_common_box = "common_box"
    const val EVENT_common_box_start = "common_box_start"
    const val EVENT_common_box_download = "common_box_download"
    const val EVENT_common_box_install = "common_box_install"
    private const val EVENT_common_prefix = "common_"
    private const val EVENT_recommend_box = "recommend_box"
    const val EVENT_recommend_box_start = "recommend_box_start"
    const val EVENT_recommend_box_download = "recommend_box_download"
    const val EVENT_recommend_box_install = "recommend_box_install"
    private const val EVENT_recommend_prefix = "recommend_"
    private const val EVENT_second_box = "second_box"
    const val EVENT_second_box_start = "second_box_start"
    const val EVENT_second_box_download = "second_box_download"
    const val EVENT_second_box_install = "second_box_install"
    private const val EVENT_second_prefix = "second_"

    fun trackShow(
            operation: List<HomeOperationData>?,
            app: List<HomeAppData>?,
            secondScreen: List<SecondScreenData>?
    ) {
        // Position is index plus one, so the first item reports "1"; an item without a promotion
        // package is skipped but still uses up its position.
        operation?.forEachIndexed { index, homeOperationData ->
            homeOperationData.promotion?.pkg?.let {
                trackEvent(EVENT_recommend_box, it, "${index + 1}")
            }
        }
        app?.forEachIndexed { index, homeAppData ->
            homeAppData.promotion?.pkg?.let {
                trackEvent(EVENT_common_box, it, "${index + 1}")
            }
        }

        secondScreen?.forEachIndexed { index, secondScreenData ->
            secondScreenData.promotion?.pkg?.let {
                trackEvent(EVENT_second_box, it, "${index + 1}")
            }
        }
    }

    fun trackEvent(event: String, appPkg: String, pos: String) {
        // Example: "second_box_install" starts with "second_", so secondScreenPromotions is used;
        // a name with none of the three prefixes returns without sending anything.
        val appDataMap: Map<String, AppData> = when {
            event.startsWith(EVENT_recommend_prefix) -> {
                PromotionDataManager.homeOperationPromotions
            }
            event.startsWith(EVENT_common_prefix) -> {
                PromotionDataManager.homeAppPromotions
            }
            event.startsWith(EVENT_second_prefix) -> {
                PromotionDataManager.secondScreenPromotions
            }
            else -> null
        } ?: return
        if (appDataMap.isEmpty()) return
        // Only packages present in the chosen promotion map are reported.
        val appData = appDataMap[appPkg] ?: return
        val appInfo = AppManager.getAppInfoFromPkgName(App.instance, appPkg)
        var appName: String?
        var versionCode: Int
        var isDefault: Boolean? = null
        // An app that is not installed takes its name and version from the promotion data; an
        // installed app takes them from the device.
        if (appInfo == null) {
            appName = appData.name
            versionCode = appData.versionCode
        } else {
            appName = appInfo.name
            versionCode = appInfo.versionCode
            // isDefault stays null for apps that are not installed and for any package other than
            // these three.
            when (appPkg) {
                "com.cibn.tv" -> {
                    isDefault = PluginManager.checkYkChannel()
                }
                "com.ktcp.video" -> {
                    isDefault = PluginManager.checkTxChannel()
                }
                "com.gitvdemo.video" -> {
                    isDefault = PluginManager.checkIqiChannel()
                }
            }
        }
        val appMd5 = appData.md5
        val link = appData.url
        val map = mutableMapOf(
                "appName" to appName, "appPkg" to appPkg,
                "appMd5" to appMd5,
                "verCode" to versionCode, "link" to link,
                "pos" to pos
        )
        // Three-way label: null gives "其他", true gives "是", false gives "否".
        map["isDefault"] = if (isDefault == null) "其他" else if (isDefault) "是" else "否"
        TeaTrack.trackNewAppEvent(event, map)
        ActionTrack.trackNewAppEvent(event, map)
    }

    fun trackInstall(pkgName: String) {
        // The lookup covers all three areas; a package that is not promoted produces no event.
        val appData = PromotionDataManager.getAllPromotions()[pkgName]
        appData?.run {
            ActionTrack.trackAppEvent(1, pkgName)
            UmengTrack.trackHomeRecInstalled(App.instance, pkgName, appData.name)
        }
    }

    fun trackLaunch(pkgName: String) {
        val appData = PromotionDataManager.getAllPromotions()[pkgName]
        appData?.run {
            ActionTrack.trackAppEvent(2, pkgName)
            UmengTrack.trackHomeRecLaunch(App.instance, pkgName, appData.name, appData.jumpParams)
        }
    }

    /**
     * Any Throwable from Moneyball.onEvent is caught and printed, so it does not reach the caller.
     */
    fun onEventByMoneyballSafely(name: String, params: Map<String, Any?>?) {
        try {
            Moneyball.onEvent(name, params)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Same map as the two-argument form, plus a "position" key.
     */
    fun trackParamsOfAppData(expression: String, position: Int, data: AppData): MutableMap<String, Any?> {
        val params = trackParamsOfAppData(expression, data)
        params["position"] = position
        return params
    }

    fun trackParamsOfAppData(expression: String, data: AppData): MutableMap<String, Any?> {
        // Here appName holds the package and title holds the display name, unlike trackEvent's
        // map, where appName is the app name.
        return mutableMapOf(
                "expression" to expression,
                "appName" to data.pkg,
                "title" to data.name,
        )
    }

    /**
     * Same keys as the AppData variant, but every value is non-null, so the map holds Any rather
     * than Any?.
     */
    fun trackParamsOfAppInfo(expression: String, pkg: String, title: String, position: Int): MutableMap<String, Any> {
        val params = trackParamsOfAppInfo(expression, pkg, title)
        params["position"] = position
        return params
    }

    fun trackParamsOfAppInfo(expression: String, pkg: String, title: String): MutableMap<String, Any> {
        return mutableMapOf(
                "expression" to expression,
                "appName" to pkg,
                "title" to title,
        )
    }

}
