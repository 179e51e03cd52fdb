package com.cytavel.launcher.data

import com.cytavel.launcher.App
import com.cytavel.launcher.network.module.ConfigApiModel
import com.cytavel.launcher.utils.IConstant
import com.cytavel.tvcore.util.CacheUtil

/**
 * State shared across screens for the life of the process.
 */
object GlobalData {

    /**
     * The desktop config last fetched from the server; null until it arrives.
     */
    private var config: ConfigApiModel? = null

    private val directStartupCache by lazy { CacheUtil(IConstant.SP_DIRECT_CACHE_NAME, App.instance) }

    fun getConfig(): ConfigApiModel? = config

    fun setConfig(config: ConfigApiModel?) {
        this.config = config
    }

    /**
     * The apps set on the digit keys: key "1".."10" to "packageName#className".
     */
    fun directStartupCache(): CacheUtil = directStartupCache
}
