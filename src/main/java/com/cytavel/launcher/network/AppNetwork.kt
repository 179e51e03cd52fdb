/*
 * Wraps a Retrofit service into suspend functions, one per remote config or data endpoint. Each
 * function awaits a Call and passes it through getResponse, so callers get the parsed body or null
 * instead of an exception. Most endpoints take their URL from the caller, while the IP, time,
 * function-list and config lookups read theirs from HomeCacheManager or DomainUrlConfig each time
 * they are called. Two functions return the raw Call so callers can enqueue or cancel it
 * themselves, and the suspend app-list and time functions reuse them.
 */
package com.cytavel.launcher.network

import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.module.ApiResult
import com.cytavel.launcher.network.module.AppConfigResponse
import com.cytavel.launcher.network.module.AppListConfigResponse
import com.cytavel.launcher.network.module.ChannelDataResponse
import com.cytavel.launcher.network.module.ConfigApiModel
import com.cytavel.launcher.network.module.FuncConfig
import com.cytavel.launcher.network.module.HomeConfigResponse
import com.cytavel.launcher.network.module.IpResponse
import com.cytavel.launcher.network.module.NoticeDataResponse
import com.cytavel.launcher.network.module.ScreenResponeData
import com.cytavel.launcher.network.module.SearchBeanResponse
import com.cytavel.launcher.network.module.SearchConfigResponse
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.log.Logger
import com.cytavel.tvcore.module.PluginResponse
import com.cytavel.tvcore.module.TimeResponse
import com.cytavel.tvcore.util.StringUtil
import retrofit2.Call
import retrofit2.await

object AppNetwork {
    /**
     * Created once, when the object is first used, and shared by every function here.
     */
    private val appService = ServiceCreator.create(AppService::class.java)

    suspend fun getAppConfig(): AppConfigResponse? = getResponse { appService.getAppConfig().await() }

    suspend fun getHomeConfig(url: String): HomeConfigResponse? =
        getResponse { appService.getHomeConfig(url).await() }

    suspend fun getPluginConfig(pluginUrl: String): PluginResponse? =
        getResponse { appService.getPluginConfig(pluginUrl).await() }

    /**
     * Goes through getAppListConfigCall without a tag, so the tag is always null on this path.
     */
    suspend fun getAppListConfig(url:String): AppListConfigResponse? =  getResponse{getAppListConfigCall(url).await()}

    suspend fun getWeatherConfig(url: String, cityCode: String): WeatherResponse? =
        getResponse { appService.getWeatherConfig(url, cityCode).await() }

    suspend fun getTimeInfo(): TimeResponse? =
        getResponse { getTimeInfoCall().await() }

    suspend fun getIPInfo(): IpResponse? =
        getResponse { appService.getIPInfo(HomeCacheManager.ipInfoUrl).await() }


    /**
     * Callers that need the tag, or their own handling of the Call, use this function directly.
     */
    fun getAppListConfigCall(url: String, tag: String? = null): Call<AppListConfigResponse> =
        appService.getAppListConfig(url, tag)


    suspend  fun getSearchConfigCall(url:String): SearchConfigResponse? = getResponse {  appService.getSearchConfig(url).await() }

    suspend  fun getScreen(url:String): ScreenResponeData? = getResponse { appService.getScreenData(url).await() }

    suspend  fun getChannelDatas(url:String): ChannelDataResponse? = getResponse {  appService.getChannelsData(url).await() }

    suspend fun getDeskNotice(url:String): NoticeDataResponse? =getResponse { appService.getDeskNotice(url).await() }

    suspend fun getSearchKeyCall(url: String,keyword:String): SearchBeanResponse? =getResponse { appService.search(url,keyword).await() }


    suspend fun getConfig(): ApiResult<ConfigApiModel>? =getResponse  {
        // A stored desktop config URL wins, then the DomainUrlConfig default, and the built-in
        // Base64 default is used only when neither gives one.
        val desktopConfigUrl = HomeCacheManager.getString(
            "key_desktop_config_url", null
        ) ?: DomainUrlConfig.getDefaultConfig()?.config ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL2NvbmZpZw==")

         // Any exception from the URL lookup above or from this request ends in getResponse
         // returning null.
         appService.getConfig(desktopConfigUrl, App.marketChannel).await()
    }


    /**
     * The URL is read from HomeCacheManager at call time, so a changed value applies to the next
     * request.
     */
    suspend fun getFuncList(): ApiResult<List<FuncConfig>>? =getResponse { appService.getFuncList(HomeCacheManager.statusBarFuncConfigsUrl).await() }

    fun getTimeInfoCall(): Call<TimeResponse> =
        appService.getTimeInfo(HomeCacheManager.timeUrl, System.currentTimeMillis())

    // Runs the request; on any failure logs a warning and yields null.
    private suspend fun <T> getResponse(block: suspend () -> T): T? {
        return runCatching {
            block()
        }.getOrElse { e ->
            if (Logger.isLoggable(5)) {
                // A throwable without a message is logged with an empty text after the prefix.
                val message = e.message ?: ""
                XLog.log(5, "ServiceCreator: $message", e)
            }
            // Callers see any failure only as null, and the exception reaches the log only when
            // Logger allows that level.
            null
        }
    }



}
