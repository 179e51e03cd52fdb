package com.cytavel.launcher.network.module

/**
 * 首页: 天气
 */
data class HomeWeatherInfo(override val type: Int,
                           val temp: String? = "",
                           val weather: String? = "",
                           override val canShowInShortcut: Boolean,
                           override val sortNum: Int) : HomeTopMenuItem
