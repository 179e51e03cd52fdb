/*
 * Opens an HttpURLConnection for a URL. When the HTTP DNS service held by the OkHttpDns singleton
 * returns an IP, the connection goes to that IP; otherwise it opens the plain URL. Each choice is
 * recorded in a shared LRU map keyed by the original URL, and subclasses extend create.
 */
package com.cytavel.tvcore.network

import android.content.Context
import android.util.LruCache

import com.velnera.appengine.download.RequestFactory

import java.net.HttpURLConnection
import java.net.URL

open class HttpURLConnectionFactory(context: Context) : RequestFactory {
    protected val context: Context = context.applicationContext

    override fun create(originalUrl: String): HttpURLConnection {
        val url = URL(originalUrl)
        val host = url.host

        val ipAddress = OkHttpDns.getInstance(context).httpDnsService.getIpByHostAsync(host)
        // A null or blank result means no IP is available yet, so the URL is opened unchanged.
        val request = if (ipAddress.isNullOrBlank()) {
            dnsMap.put(originalUrl, "直接访问$originalUrl")
            url.openConnection() as HttpURLConnection
        } else {
            val newUrl = URL(host.toRegex().replaceFirst(originalUrl, ipAddress))
            val conn = newUrl.openConnection() as HttpURLConnection
            conn.setRequestProperty("Host", host)
            dnsMap.put(originalUrl, "old:$originalUrl\nnew:$newUrl")
            conn
        }

        return request

    }

    companion object {
        /**
         * Keeps at most 300 entries, evicting the least recently used, and is shared by every
         * factory instance.
         */
        val dnsMap = LruCache<String, String>(300)
    }
}
