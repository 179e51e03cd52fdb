/*
 * Holds endpoint strings, every one nullable, plus a keyed map of sub-API entries looked up by
 * name.
 */
package com.cytavel.launcher.network.module

data class Apis(
    val upgrade: String?,
    val homeConfig: String?,
    val pluginConfig: String?,
    val weatherConfig: String?,
    val appListConfig: String?,
    val searchConfig: String?,
    val search: String?,
    val notice: String?,
    val channels: String?,
    val screenLater: String?,
    val hub: String?,
    val time: String?,
    val ipInfo: String?,
    val intranetUploadHost: String?,
    val config: String?,
    //子api配置
    val apiConfigs: Map<String, String>?
) {
    /**
     * Returns null when apiConfigs is absent or lacks the key.
     */
    fun getSubApi(key: String): String? = apiConfigs?.get(key)
}
