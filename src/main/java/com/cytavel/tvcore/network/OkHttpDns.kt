/*
 * Wraps the Alibaba HTTP DNS service in a singleton obtained through getInstance, which also acts
 * as an OkHttp Dns. init must run first to create the service for an account, route its logs and
 * optionally pre-resolve hosts. Until then, getIpByHostAsync, syncTime and the connection
 * factories' IP lookups fail on the uninitialized lateinit service. The OkHttp lookup itself
 * always uses system DNS and records each answer in the shared dnsMap.
 */
package com.cytavel.tvcore.network

import android.content.Context

import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.HttpDnsService
import com.alibaba.sdk.android.httpdns.ILogger
import com.alibaba.sdk.android.httpdns.log.HttpDnsLog
import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.SingletonHolder

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Dns

class OkHttpDns private constructor(ctx: Context) : Dns {
    private val TAG = "OkHttpDns"
    private val context = ctx.applicationContext
    internal lateinit var httpDnsService: HttpDnsService

    /**
     * Calling init again replaces the service and the logger.
     */
    fun init(accountId: String, preResolveHosts: ArrayList<String>?) {
        httpDnsService = HttpDns.getService(context, accountId)
        HttpDnsLog.setLogger(object : ILogger {
            override fun log(msg: String?) {
                if (Logger.isLoggable(3)) {
                    val message = "$msg"
                    XLog.log(3, if (TAG.isNotBlank()) "$TAG: $message" else message)
                }
            }

        })

        if (preResolveHosts != null && preResolveHosts.isNotEmpty()) {
            httpDnsService.setPreResolveHosts(preResolveHosts)
            // Expired cached IPs are allowed only when hosts were pre-resolved.
            httpDnsService.setExpiredIPEnabled(true)
        }
    }

    fun getIpByHostAsync(host: String): String? {
        return httpDnsService.getIpByHostAsync(host)
    }

    fun syncTime(curTime: Long) {
        // Sets the current time the service uses for its authenticated requests.
        httpDnsService.setAuthCurrentTime(curTime)
    }

    override fun lookup(hostname: String): MutableList<InetAddress> {
        val inetAddressList = Dns.SYSTEM.lookup(hostname)
        if (Logger.isLoggable(3)) {
            val message = "lookup: use local dns, $hostname:$inetAddressList"
            XLog.log(3, if (TAG.isNotBlank()) "$TAG: $message" else message)
        }
        // The false flag marks the entry as resolved without HTTP DNS, and a repeat lookup
        // overwrites the earlier entry.
        dnsMap[hostname] = Pair(false, inetAddressList)
        return inetAddressList
    }

    companion object : SingletonHolder<OkHttpDns, Context>(::OkHttpDns) {
        /*return <can use httpDns, lookupResult>*/
        val dnsMap: MutableMap<String, Pair<Boolean, List<InetAddress>>> = ConcurrentHashMap()


        // 检测出错后置为 true，之后不再检测
        private var detectFucFail = false

        /**
         * Reports a proxy only when both properties are set and the port parses to a number other
         * than -1. After the first thrown error it returns false without checking again.
         */
        private fun detectIfProxyExist(): Boolean {
            try {
                if (detectFucFail) {
                    return false
                }

                val host = System.getProperty("http.proxyHost")
                val port = System.getProperty("http.proxyPort")

                return !(host == null || port == null || (port.toIntOrNull()
                        ?: -1) == -1)
            } catch (e: Throwable) {
                detectFucFail = true
                e.printStackTrace()
                return false
            }
        }
    }
}
