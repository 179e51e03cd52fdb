/*
 * Wraps a CacheUtil store named "sp_home" with typed getters and setters, and resolves service
 * addresses from it. initFromOldSp must run before any other member, because every accessor reads
 * the lateinit cacheUtil and throws UninitializedPropertyAccessException otherwise. Several
 * address getters try a stored key first, then the DomainUrlConfig default, then a built-in
 * encoded fallback; they differ in whether an empty stored string counts as unset. Writers return
 * the SharedPreferences.Editor from CacheUtil and pass the commit flag straight through.
 */
package com.cytavel.launcher.home.manager

import android.content.Context
import android.content.SharedPreferences
import com.cytavel.launcher.network.DomainUrlConfig
import com.cytavel.tvcore.util.CacheUtil
import com.cytavel.tvcore.util.StringUtil

/**
 * App本地数据缓存类
 */
object HomeCacheManager {

    /**
     * Set only by initFromOldSp; reading it before that call fails.
     */
    private lateinit var cacheUtil: CacheUtil

    fun initFromOldSp(context: Context) {
        cacheUtil = CacheUtil("sp_home", context)
    }

    fun getInt(key: String, defValue: Int): Int {
        return cacheUtil.getInt(key, defValue)
    }

    fun putInt(key: String, value: Int, commit: Boolean = true): SharedPreferences.Editor {
        return cacheUtil.putInt(key, value, commit)
    }

    fun getLong(key: String, defValue: Long): Long {
        return cacheUtil.getLong(key, defValue)
    }

    fun putLong(key: String, value: Long, commit: Boolean = true): SharedPreferences.Editor {
        return cacheUtil.putLong(key, value, commit)
    }

    fun getString(key: String, defValue: String?): String? {
        return cacheUtil.getString(key, defValue)
    }

    fun putString(key: String, value: String?, commit: Boolean = true): SharedPreferences.Editor {
        return cacheUtil.putString(key, value, commit)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return cacheUtil.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean, commit: Boolean = true): SharedPreferences.Editor {
        return cacheUtil.putBoolean(key, value, commit)
    }

    fun remove(key: String, commit: Boolean = true): SharedPreferences.Editor {
        return cacheUtil.remove(key, commit)
    }

    /**
     * Lets callers group several puts or removes in one block, as AppInfoRepository does when it
     * clears both keys of a slot.
     */
    fun edit(commit: Boolean = true, action: SharedPreferences.Editor.() -> Unit): SharedPreferences.Editor {
        return cacheUtil.edit(commit, action)
    }

    // 获取版本升级接口
    fun getUpgradeUrl(): String? {
        // Like the other plain getters here, this returns null when the key was never stored;
        // there is no fallback address.
        return getString("key_upgrade", null)
    }

    // 获取首页配置接口地址
    fun getHomeConfigUrl(): String? {
        val url = getString("key_home_config", null)
        return url
    }

    // 获取插件配置地址
    fun getPluginConfigUrl(): String? {
        return getString("key_plugin_config", null)
    }

    // 获取APP列表地址
    fun getAppListConfigUrl(): String? {
        return getString("key_app_list_config", null)
    }

    // 获取天气配置地址
    fun getWeatherConfigUrl(): String? {
        return getString("key_weather_config", null)
    }

    // 获取天气地区
    fun getWeatherCityCode(): String? {
        return getString("city_code", null)
    }

    /**
     * 热词配置接口
     */
    fun getSearchConfigUrl(): String {
        // Only null falls through: a stored empty string is returned as is, unlike getHubUrl,
        // which also skips empty values.
        return getString("key_search_config", null) ?: DomainUrlConfig.getDefaultConfig()?.searchConfig
        ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL3NlYXJjaC9jb25maWc=")
    }

    /**
     * 搜索接口
     */
    fun getSearchUrl(): String {
        return getString("key_search", null) ?: DomainUrlConfig.getDefaultConfig()?.search
        ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL3NlYXJjaA==")
    }

    /**
     * 电视端通知接口消息接口
     */
    fun getNoticeUrl(): String? {
        return getString("key_notice", null) ?: DomainUrlConfig.getDefaultConfig()?.notice
        ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL25vdGljZQ==")
    }

    /**
     * 所有渠道数据
     */
    val channelDatasUrl: String get() {
        // channelDatasUrl and screenLaterUrl are computed on each access, so a newly stored key
        // takes effect on the next read.
        return getString("key_channels", null) ?: DomainUrlConfig.getDefaultConfig()?.channels
        ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL2NoYW5uZWxz")
    }

    /**
     * 稍后看接口地址
     */
    val screenLaterUrl: String get() {
        return getString("key_screen_later", null) ?: DomainUrlConfig.getDefaultConfig()?.screenLater
        ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL3NjcmVlbi9sYXRlcg==")
    }

    /**
     * hub 首页地址
     */
    fun getHubUrl(): String {
        // takeIf turns an empty stored string into null, so both a missing and an empty key_hub
        // fall through to the default configuration.
        return getString("key_hub", null).takeIf { !it.isNullOrEmpty() }
        ?: DomainUrlConfig.getDefaultConfig()?.hub
        ?: StringUtil.getBase64DecodeStr("aHR0cDovL2h1Yi5sZWppYXptLmNvbS9kZXNrdG9w")
    }

    /**
     * 内网上报和上传地址
     */
    fun getIntranetUploadHost(): String {
        return getString("key_intranet_up_host", null).takeIf { !it.isNullOrEmpty() }
        ?: DomainUrlConfig.getDefaultConfig()?.intranetUploadHost
        ?: StringUtil.getBase64DecodeStr("d3d3Lmxlamlhem0uY29t")
    }

    fun getRemoteTimeUrl(): String? {
        return getString("key_time", null)
    }

    /**
     * 时间接口，未配置时使用默认地址
     */
    val timeUrl: String get() {
        // A stored key_time is used even when empty; only a missing key falls back to the default
        // config's time, and to an empty string if that is also absent.
        return getRemoteTimeUrl().let {
            if (it == null) {
                DomainUrlConfig.getDefaultConfig()?.time ?: ""
            } else {
                it
            }
        }
    }

    /**
     * 获取IP地址信息接口
     */
    val ipInfoUrl: String get() {
        // The result is never null: a missing key and a missing default both give an empty string,
        // while an empty stored value is returned unchanged.
        return getString("key_ipinfo", null)
            ?: DomainUrlConfig.getDefaultConfig()?.ipInfo?.let {
                if (it.isNullOrEmpty()) ""
                else it
            } ?: ""
    }

    /**
     * 获取远程桌面配置地址
     */
    fun getConfigUrl(): String? {
        return getString("key_desktop_config_url", null)
    }

    /**
     * 判断当前是否白渠道
     */
    fun isWhiteChannel(): Boolean {
        // Reads cacheUtil directly, and returns false until something stores white_channel.
        return cacheUtil.getBoolean("white_channel", false)
    }

    /**
     * 获取配置的状态栏图标功能列表的配置地址
     */
    val statusBarFuncConfigsUrl: String get() {
        // An empty or missing stored value falls through to the DomainUrlConfig default, then to
        // the built-in address.
        return (getString("key_func_list_url", null).takeIf { !it.isNullOrEmpty() }
            ?: DomainUrlConfig.getDefaultConfig()?.getSubApi("funcList")
            ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL2Z1bmN0aW9uL2xpc3Q="))
    }
}
