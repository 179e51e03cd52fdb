/*
 * Extends the DNS-rewriting factory so HTTPS connections check the certificate against the
 * original host name instead of the IP placed in the URL. It swaps the hostname verifier on each
 * HTTPS connection and returns other connections untouched.
 */
package com.cytavel.tvcore.network

import android.content.Context

import java.net.HttpURLConnection

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

open class HttpsURLConnectionFactory(context: Context) : HttpURLConnectionFactory(context) {
    override fun create(originalUrl: String): HttpURLConnection {
        val request = super.create(originalUrl)
        // 用原始域名（Host 头）校验证书，而不是 IP
        if (request is HttpsURLConnection) {
            request.hostnameVerifier = object : HostnameVerifier {
                override fun verify(hostname: String?, session: SSLSession?): Boolean {
                    // Host is set only on the IP path; otherwise the URL host is already the real
                    // name.
                    val host = request.getRequestProperty("Host")
                            ?: request.url.host
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
                }

            }
        }
        return request
    }

}
