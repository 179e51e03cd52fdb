/*
 * Builds on the HTTPS factory to run HTTPS requests through an SNI-aware socket factory with
 * 30-second timeouts, then sends the request and follows redirects by hand. Reading responseCode
 * performs the connection, so callers get an already-answered connection.
 */
package com.cytavel.tvcore.network

import android.content.Context
import android.webkit.URLUtil

import java.net.HttpURLConnection

import javax.net.ssl.HttpsURLConnection

class SniURLConnectionFactory(context: Context) : HttpsURLConnectionFactory(context) {

    override fun create(originalUrl: String): HttpURLConnection {
        val request = super.create(originalUrl)

        if (request is HttpsURLConnection) {
            request.connectTimeout = 30_000
            request.readTimeout = 30_000
            // Automatic redirects are off, so each Location URL passes back through create and its
            // DNS rewrite.
            request.instanceFollowRedirects = false
            // 如果 https 则打开 SNI 开关
            request.sslSocketFactory = HttpDnsTLSSniSocketFactory(request)
        }

        val responseCode = request.responseCode

        if (needRedirect(responseCode)) {
            val redirectUrl = request.getHeaderField("Location")
                    ?: request.getHeaderField("location")
            if (!redirectUrl.isNullOrBlank() && URLUtil.isNetworkUrl(redirectUrl)) {
                request.disconnect()
                return create(redirectUrl)
            }
        }
        return request
    }

    // 决定是否应该重定向，如果返回 true 就创建一个新的请求去处理
    private fun needRedirect(code: Int): Boolean {
        return code in 300..399
    }
}
