package com.cytavel.launcher.network.module

/**
 * 获取配置下载的黑名单接口
 */
data class AppListConfigResponse(
        val blackList: List<String>?,
        val voiceBlackList: List<String>?,
        val isWhiteChannel: Boolean = false,
        val firstChannel: String?,
        val appKey:String?
): BaseResponse()
