package com.cytavel.launcher.network

import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.network.module.Apis
import okhttp3.HttpUrl

/**
 * The server's addresses. They all come from one setting, server_base_url (with its backups,
 * server_backup_urls) in res/values/settings.xml.
 */
object DomainUrlConfig {

    private val baseUrl: HttpUrl by lazy { HttpUrl.get(App.instance.getString(R.string.server_base_url)) }

    private val backupUrls: List<HttpUrl> by lazy {
        App.instance.resources.getStringArray(R.array.server_backup_urls).map { HttpUrl.get(it) }
    }

    /**
     * Every host the app talks to, the base host first, for DNS pre-resolution.
     */
    val availableDomains: ArrayList<String> by lazy {
        (listOf(baseUrl) + backupUrls).mapTo(ArrayList()) { it.host() }
    }

    /**
     * Ends with "/", so Retrofit resolves relative paths such as "api/appConfig" under it.
     */
    fun getBaseUrl(): String = baseUrl.toString().trimEnd('/') + "/"

    /**
     * Hosts that take the base host's place, in order, when a request to it fails.
     */
    fun getBackupDomains(): List<String> = backupUrls.map { it.host() }

    /**
     * The endpoints used until the server's app config names others.
     */
    fun getDefaultConfig(): Apis? {
        val base = getBaseUrl()
        return Apis(
            upgrade = base + "upgrade",
            homeConfig = base + "home/config",
            pluginConfig = base + "plugin/config",
            weatherConfig = base + "weather",
            appListConfig = base + "applist/config",
            searchConfig = base + "search/config",
            search = base + "search",
            notice = base + "notice",
            channels = base + "channels",
            screenLater = base + "screen/later",
            hub = base + "hub",
            time = base + "time",
            ipInfo = base + "ipInfo",
            intranetUploadHost = "${baseUrl.host()}:${baseUrl.port()}",
            config = base + "desktop/config",
            apiConfigs = mapOf("funcList" to base + "function/list")
        )
    }
}
