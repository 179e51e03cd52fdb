package com.cytavel.launcher.utils

import com.cytavel.launcher.network.HttpHeader
import com.cytavel.tvcore.util.TimeUtil
import okhttp3.HttpUrl

object AuthUtil {

    /**
     * A download address carrying who asks and when: the device's uuid and the (server-synced)
     * time, as query parameters. An address that is not http(s) is returned as it is.
     */
    fun authUrl(url: String): String {
        val httpUrl = HttpUrl.parse(url) ?: return url
        return httpUrl.newBuilder()
            .addQueryParameter("uuid", HttpHeader.getUUID())
            .addQueryParameter("ts", TimeUtil.getNowTime().toString())
            .build()
            .toString()
    }
}
