/*
 * Loads the launcher home screen's configuration and hands each result to an IPresenter callback.
 * initData first shows bundled asset data once, makes sure the market channel is set up on the IO
 * dispatcher, then fetches the remote API config. It caches every endpoint URL in HomeCacheManager
 * and starts tracking again when the hub URL changes. It then runs the weather, app list, home
 * config, upgrade, cleanup config and status-bar function fetches in parallel, using cached URLs
 * when the remote config lacks them. Plugin setup and show tracking run only after all six finish,
 * and a Timer polls notices until destory cancels it.
 */
package com.cytavel.launcher.home.manager

import android.content.Context
import android.util.Log
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.bigdata.ActionTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.biz.CommonBiz
import com.cytavel.launcher.data.GlobalData
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.HomeStatusPresenter
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.DomainUrlConfig
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.DesktopData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.network.module.HomeConfigResponse
import com.cytavel.launcher.network.module.HomeContentData
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.network.module.NoticeDataResponse
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.launcher.notice.NoticeViewManager
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.update.ApkCheckUpdate
import com.cytavel.system.cleaner.CleanupBiz
import com.cytavel.log.Logger
import com.cytavel.tvcore.ext.getAssetsData
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine here is launched on homeActivity, so its lifetime follows that scope, and every
 * UI-facing result goes to presenter.
 */
class HomeDataPresenter(private val homeActivity: CoroutineActivity, private val presenter: IPresenter) {

    /**
     * These three lists are written only by homeConfigSuccess when hasNetwork is true and stay
     * null otherwise; AppTrack.trackShow and the second-screen ad listener read them.
     */
    private var trackOperation: List<HomeOperationData>? = null
    private var trackApp: List<HomeAppData>? = null
    private var trackSecondScreen: List<SecondScreenData>? = null
    /**
     * The notice timer reassigns this on every tick; it becomes null when no notice URL is cached
     * or the request returns nothing.
     */
    var noticeDataResponse: NoticeDataResponse? = null

    /**
     * Keeps the bundled fallback to the first initData call, so a later call, such as on
     * reconnect, does not overwrite server data with asset data.
     */
    private var isFirstInit = true

    /**
     * The parallel fetches in initAppConfig are launched on homeActivity, not as children of this
     * coroutine, so joining the returned Job does not wait for them.
     */
    fun initData(netConnected: Boolean): Job {
        return homeActivity.launch {
            if (isFirstInit) {
                isFirstInit = false
                // Fills the home screen from assets before any network work, so it is not empty
                // while requests are pending.
                homeConfigFailure()
            }
            // The channel must be ready before the config request, because tracking setup below
            // reads App.getMarketChannel().
            if (!App.isChannelInited()) {
                withContext(Dispatchers.IO) {
                    App.getInstance().initMarketChannel()
                }
            }
            initAppConfig(netConnected)
        }
    }

    private val timer = Timer()
    private var noticeTask: TimerTask? = null

    private suspend fun initAppConfig(hasNetwork: Boolean) {
        CommonBiz.trySyncTimeBeforeRequest()
        val response = AppNetwork.getAppConfig()
        Log.e("xp_LOg", response.toString())
        // If the request fails and a home config URL is already cached, apis stays null and each
        // later task reads its own URL from the cache; the built-in defaults are used only on a
        // first run with no cache.
        var apis = response?.apis
        if (apis == null) {
            if (HomeCacheManager.getString("key_home_config", null).isNullOrBlank()){
                apis = DomainUrlConfig.getDefaultConfig()
            }
        }
        Log.i("ServiceCreator", "apis =$apis")
        var upgrade: String? = null
        var homeConfig: String? = null
        var pluginConfig: String? = null
        var appListConfig: String? = null
        var weatherConfig: String? = null
        apis?.let {
            upgrade = it.upgrade
            homeConfig = it.homeConfig;
            pluginConfig = it.pluginConfig;
            appListConfig = it.appListConfig;
            weatherConfig = it.weatherConfig;
            // Every key is written even when its value is null, so a remote config that drops an
            // endpoint also removes the cached one.
            HomeCacheManager.edit {
                putString("key_upgrade", upgrade)
                putString("key_home_config", homeConfig)
                putString("key_plugin_config", pluginConfig)
                putString("key_app_list_config", appListConfig)
                putString("key_weather_config", weatherConfig)
                putString("key_desktop_config_url", it.config)
                putString("key_channels", it.channels)
                putString("key_notice", it.notice)
                putString("key_screen_later", it.screenLater)
                putString("key_search", it.search)
                putString("key_search_config", it.searchConfig)
                putString("key_hub", it.hub)
                putString("key_ipinfo", it.ipInfo)
                putString("key_time", it.time)
                putString("key_intranet_up_host", it.intranetUploadHost) //内网上报地址
                putString("key_func_list_url", it.getSubApi("funcList"))
                Log.d("ServiceCreator", "remote hubUrl=${it.hub}")
            }
            // The hub URL is read back after the cache write, so tracking starts again only when
            // it is not yet running or this config changed the URL.
            val url = HomeCacheManager.getHubUrl()
            if (!ActionTrack.hasMoneyballInit || ActionTrack.currentConfigUrl != url) {
                Log.d("ServiceCreator", "init monkeyball")
                ActionTrack.initMoneyball(App.getInstance(), App.getMarketChannel(), url, it.ipInfo)
            }
        }

        // Each task below first takes the URL from the remote config and falls back to the cached
        // key; if both are missing, it skips its work.
        homeActivity.launch {
            //天气数据
            val asyncWeatherTask = async { refreshWeather(weatherConfig) }
            //软件列表
            val asyncAppListTask = async {
                appListConfig = appListConfig ?: HomeCacheManager.getString("key_app_list_config", null)
                appListConfig?.let {
                    initAppListConfig(it)
                    // initAppListConfig has just stored volc_key, so a fresh server value wins;
                    // otherwise the stored or fixed default key is used.
                    val volcAppKey = HomeCacheManager.getString("volc_key", "447961")
                    volcAppKey?.let { TeaTrack.initVolcEngine(App.getInstance(), it, App.getMarketChannel()) }
                }
                // Apps are loaded even when there is no app list URL; trackSecondScreen is filled
                // by the home task running in parallel, so here it may still hold its previous
                // value.
                AppManager.loadAllApps()
                (homeActivity as? HomeActivity)?.mAllAdTopListener?.onUpdateAllAdListener(trackSecondScreen)
            }
            //运营数据、直播、和广告数据
            val asyncHomeTask = async {
                homeConfig = homeConfig ?: HomeCacheManager.getString("key_home_config", null)
                homeConfig ?: return@async
                initHomeConfig(homeConfig, hasNetwork)
            }
            //升级
            val asyncUpgradeTask = async {
                upgrade = upgrade ?: HomeCacheManager.getString("key_upgrade", null)
                upgrade?.let { checkUpgrade(it) }
            }
            val asyncConfig = async {
                //内存清理白名单/黑名单
                val response = AppNetwork.getConfig()
                val config = response?.data
                if (Logger.isLoggable(4)) {
                    XLog.log(4, "Config: 获取到了配置信息 $config")
                }
                // A null config leaves both cleanup lists empty rather than keeping old entries.
                CleanupBiz.blackList = config?.clearBlackPkgs ?: emptyList()
                CleanupBiz.whiteList = config?.clearWhitePkgs ?: emptyList()
                GlobalData.setConfig(config)
            }
            val asyncFuncConfig = async {
                val funcList = AppNetwork.getFuncList()?.data
                funcList?.let {
                    HomeStatusPresenter.updateStatusFuncConfigs(it)
                    // The status bar is told only when a function list was received.
                    presenter.onStatusBarConfigPrepared()
                }
            }
            // The awaits run in order, but all tasks are already running; the plugin step and
            // tracking start only once all six have finished.
            asyncWeatherTask.await()
            asyncAppListTask.await()
            asyncHomeTask.await()
            asyncUpgradeTask.await()
            asyncConfig.await()
            asyncFuncConfig.await()
            // Plugin setup runs on the Default dispatcher and is awaited, so trackShow comes after
            // it.
            async(Dispatchers.Default) {
                val config = pluginConfig ?: HomeCacheManager.getString("key_plugin_config", null)
                initPlugin(config)
            }.await()
            // The lists are null when there was no network or the home config failed.
            AppTrack.trackShow(trackOperation, trackApp, trackSecondScreen)
        }
    }

    /**
     * Public so callers can refresh on their own; a null weatherUrl falls back to the cached one,
     * and if neither exists nothing happens.
     */
    fun refreshWeather(weatherUrl: String?): Job {
        return homeActivity.launch {
            val url = weatherUrl ?: HomeCacheManager.getString("key_weather_config", null) ?: return@launch
            val weatherResponse = WeatherManager.getWeather(url) ?: return@launch
            presenter.refreshWeather(weatherResponse)
        }
    }

    /**
     * 定时自动拉取通知配置
     */
    fun initNoticeConfig() {
        // The first run is immediate and it repeats every 300000 ms (5 minutes) on the Timer
        // thread; each tick launches into the activity scope. A later call (on reconnect) replaces
        // the running task, so one task polls.
        noticeTask?.cancel()
        noticeTask = object : TimerTask() {
            override fun run() {
                homeActivity.launch {
                    // With no cached notice URL the response becomes null, and the else branch
                    // passes null to NoticeViewManager.show.
                    noticeDataResponse = HomeCacheManager.getNoticeUrl()?.let { AppNetwork.getDeskNotice(it) }
                    noticeDataResponse?.data?.let {
                        NoticeViewManager.show(it)
                    } ?: kotlin.run {
                        NoticeViewManager.show(null)
                    }
                }
            }
        }
        timer.schedule(noticeTask, 0, 300000)
    }

    /**
     * Contact details are cached only after the presenter has been refreshed with the server data.
     */
    private suspend fun initHomeConfig(homeConfig: String?, hasNetwork: Boolean) {
        Log.e("xp_log", homeConfig)
        val homeResponseData = homeConfig?.let { AppNetwork.getHomeConfig(it) }
        Log.e("xp_log", "homeResponseData: $homeResponseData")
        // A missing operation list aborts here, so the screen keeps whatever asset data was shown
        // earlier.
        homeResponseData?.operation ?: return //operation列表为空校验
        PromotionDataManager.filterPromotions(homeResponseData)
        homeConfigSuccess(homeResponseData, hasNetwork)
        homeResponseData.contact?.let { contact ->
            HomeCacheManager.edit {
                putString("wechat" , contact.weChat)
                putString("qq", contact.qq)
            }
        }
    }

    private fun homeConfigSuccess(homeResponseData: HomeConfigResponse, hasNetwork: Boolean) {
        // operation was checked non-null in initHomeConfig; sortedBy gives it ascending by index.
        val operationData = homeResponseData.operation!!.sortedBy { data -> data.index }
        AppInfoRepository.setHomeAppDataList(homeResponseData.app)
        val homeAppData = AppInfoRepository.getDisplayHomeAppData(homeResponseData.app)
        val secondScreenData = homeResponseData.secondScreen
        //场景数据
        val contentData = homeResponseData.content
        //推广二屏数据
        val screenDataList = homeResponseData.screenConfig
        // Only the first screenConfig entry's promotion is used; a null or empty list gives null.
        val screenData = if (screenDataList?.isNotEmpty() == true) screenDataList[0].promotion else null
        // Tracking lists are captured only from a networked load, so trackShow never reports data
        // that came from a cached config run without network.
        if (hasNetwork) {
            trackOperation = operationData
            trackApp = homeAppData
            trackSecondScreen = secondScreenData
        }
        // isSuccess is true on this path and false in homeConfigFailure; isServer mirrors
        // hasNetwork.
        presenter.refreshHomeConfig(operationData, homeAppData, secondScreenData, contentData, homeResponseData.desktopConfig,
            homeResponseData.noticeConfig, screenData, true, hasNetwork) //notice_config
    }

    private suspend fun homeConfigFailure() {
        val homeAssetsData = (App.getInstance() as Context).getAssetsData("home")
        val listType = object : TypeToken<List<HomeOperationData>>() {}.type
        // Parses the bundled "home" JSON as a list of operations; malformed asset content makes
        // Gson throw here.
        val operationList: List<HomeOperationData> = Gson().fromJson(homeAssetsData, listType)
        // Passing null resets the stored app list, so the displayed apps come from no server data.
        AppInfoRepository.setHomeAppDataList(null)
        val homeAppData = AppInfoRepository.getDisplayHomeAppData(null)
        presenter.refreshHomeConfig(operationList, homeAppData, null, null, null, null, null, false, false)
    }

    private fun checkUpgrade(upgradeConfigUrl: String?) {
        val apkCheckUpdate = ApkCheckUpdate(homeActivity)
        apkCheckUpdate.checkUpdate(upgradeConfigUrl)
    }

    private suspend fun initPlugin(pluginConfigUrl: String?) {
        PluginManager.initPlugin(pluginConfigUrl)
    }

    /**
     * A null response leaves every cached key untouched.
     */
    private suspend fun initAppListConfig(controlConfigUrl: String) {
        AppNetwork.getAppListConfig(controlConfigUrl)?.let {
            HomeCacheManager.edit(true) {
                putBoolean("white_channel", it.isWhiteChannel)
                putString("volc_key", it.appKey)
                if (it.blackList.isNullOrEmpty()) {
                    putString("black_apps", null)
                } else {
                    // Joins the packages with "#" and removes the trailing separator, for example
                    // ["a","b"] gives "a#b#" and then "a#b"; a null or empty list stores null
                    // instead.
                    val builder = StringBuilder()
                    it.blackList?.forEach { pkgName ->
                        builder.append(pkgName).append("#")
                    }
                    builder.deleteCharAt(builder.lastIndexOf("#"))
                    putString("black_apps", builder.toString())
                }
                // Receives this editor, so the voice blacklist is saved in the same edit as the
                // other keys.
                AppManager.setVoiceBlackList(this, it.voiceBlackList)
                putString("first_channel", it.firstChannel)
            }
        }
    }

    /**
     * Stops notice polling for good, because a cancelled java.util.Timer throws
     * IllegalStateException if initNoticeConfig schedules on it again.
     */
    fun destory() {
        timer.cancel()
    }

    /**
     * The presenter may get refreshHomeConfig twice per start: first with asset data, then with
     * server data.
     */
    interface IPresenter {
        fun refreshHomeConfig(
            operation: List<HomeOperationData>,
            app: List<HomeAppData>,
            secondScreen: List<SecondScreenData>?,
            contentData: List<HomeContentData>?,
            desktopData: DesktopData?,
            noticeData:NoticeData?,
            screenData: AppData?,
            isSuccess: Boolean,
            isServer: Boolean
        )

        fun refreshWeather(weatherResponse: WeatherResponse)

        /**
         * Called only after HomeStatusPresenter has received a non-null function list.
         */
        fun onStatusBarConfigPrepared()
    }
}
