/*
 * Declares a Retrofit interface in which each method builds a GET request and returns a Call that
 * the caller must still execute or enqueue. Nearly every method takes its endpoint through @Url,
 * so callers supply the address. getAppConfig is the exception and resolves a fixed path against
 * the Retrofit base URL. Several methods attach a String tag with @Tag that OkHttp code can read
 * from the Request, and the companion constants are their defaults.
 */
package com.cytavel.launcher.network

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
import com.cytavel.tvcore.module.PluginResponse
import com.cytavel.tvcore.module.TimeResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Tag
import retrofit2.http.Url

interface AppService {

    /**
     * Code that reads these tags must compare against exactly these strings.
     */
    companion object {
        const val TAG_HOME_CONFIG = "HOME_CONFIG"
        const val TAG_APP_CONFIG = "APP_CONFIG"
        const val TAG_ONLY_NETWORK = "ONLY_NETWORK"
    }

    @GET
    fun getChannelsData(@Url url: String): Call<ChannelDataResponse>

    @GET
    fun getAppListConfig(@Url url: String, @Tag tag: String? = null): Call<AppListConfigResponse>

    @GET
    fun getScreenData(@Url url: String): Call<ScreenResponeData>

    @GET
    fun getHomeConfig(@Url url: String, @Tag tag: String? = TAG_HOME_CONFIG): Call<HomeConfigResponse>

    /**
     * Without a leading slash the path is appended to the base path, so a base ending in "/v1/"
     * gives "/v1/api/appConfig".
     */
    @GET("api/appConfig")
    fun getAppConfig(@Tag tag: String? = TAG_APP_CONFIG): Call<AppConfigResponse>

    /**
     * Retrofit URL-encodes keyword and appends it as the keyword query parameter.
     */
    @GET
    fun search(@Url url: String, @Query("keyword") keyword: String): Call<SearchBeanResponse>

    @GET
    fun getDeskNotice(@Url url: String): Call<NoticeDataResponse>

    /**
     * When cityCode is null, Retrofit leaves the cityCode parameter out entirely.
     */
    @GET
    fun getWeatherConfig(@Url url: String, @Query("cityCode") cityCode: String?): Call<WeatherResponse>

    @GET
    fun getFuncList(@Url url: String): Call<ApiResult<List<FuncConfig>>>

    /**
     * When channel is null, no channel header is sent, and by default the request carries the
     * ONLY_NETWORK tag.
     */
    @GET
    fun getConfig(@Url url: String, @Header("channel") channel: String?, @Tag tag: String? = TAG_ONLY_NETWORK): Call<ApiResult<ConfigApiModel>>

    @GET
    fun getSearchConfig(@Url url: String): Call<SearchConfigResponse>

    @GET
    fun getPluginConfig(@Url url: String): Call<PluginResponse>

    /**
     * ts is sent exactly as the caller passes it, in whatever unit that is.
     */
    @GET
    fun getTimeInfo(@Url url: String, @Query("ts") ts: Long, @Tag tag: String? = TAG_ONLY_NETWORK): Call<TimeResponse>

    @GET
    fun getIPInfo(@Url url: String): Call<IpResponse>
}
