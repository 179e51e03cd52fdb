/*
 * Builds the single OkHttp client and Retrofit instance that the launcher's API services are
 * created from. Each call passes first through CacheInterceptor, then ResponseDecryptInterceptor
 * and DomainInterceptor, then the OkHttp disk cache, and finally the network interceptors for time
 * sync, common headers and cache headers. String tags on a request select the special handling:
 * "ONLY_NETWORK", "APP_CONFIG" and "HOME_CONFIG". Responses are stored in the cache but marked
 * stale, so cached data is served only when CacheInterceptor forces the cache because the network
 * is down or the server fails.
 */
package com.cytavel.launcher.network

import android.util.Base64
import android.util.Log
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.biz.CommonBiz
import com.cytavel.launcher.utils.IConstant
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.NetworkUtil
import com.cytavel.tvcore.util.SymmetricalCryptUtil
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceCreator {
    const val TAG = "ServiceCreator"
    private const val TIMEOUT_CONNECT = 5000L //连接超时
    private const val TIMEOUT_READ = 10000L     //读取超时
    private const val CACHE_FILE = "HTTP_CACHE" // 缓存文件名
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes; OkHttp evicts older entries once the cache directory
     * passes this size.
     */
    private const val CACHE_SIZE = 15 * 1024 * 1024L // 15M缓存

    /**
     * Application interceptors run in the order added, so CacheInterceptor's fallback wraps the
     * decrypted, domain-retried result. Network interceptors run only on real network calls, never
     * on responses served from cache.
     */
    val CLIENT: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
            .addInterceptor(CacheInterceptor())
            .addInterceptor(ResponseDecryptInterceptor())
            .addInterceptor(DomainInterceptor())
            .addNetworkInterceptor(SyncTimeInterceptor())
            .addNetworkInterceptor(RequestHeadersInterceptor())
            .addNetworkInterceptor(ResponseHeadersInterceptor())
            .cache(getCache())
            .build()
    }

    /**
     * Built eagerly when the object is first touched, which also forces CLIENT, so App.instance
     * must already exist. The base URL is read only once, here.
     */
    private val RETROFIT: Retrofit =
        Retrofit.Builder().client(CLIENT)
            .baseUrl(DomainUrlConfig.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    fun <T> create(serviceClass: Class<T>): T {
        return RETROFIT.create(serviceClass)
    }

    /**
     * For example, create<SomeApi>() resolves to RETROFIT.create(SomeApi::class.java).
     */
    inline fun <reified T> create(): T = create(T::class.java)

    /**
     * Each call makes a new Cache over the same directory; CLIENT calls it only once.
     */
    internal fun getCache() = Cache(
        File(
            App.instance.cacheDir,  //存至应用包私有缓存目录
            CACHE_FILE
        ),
        CACHE_SIZE
    )

    /**
     * 按级别输出日志，非空TAG时加前缀
     */
    private fun log(priority: Int, message: Any?, throwable: Throwable? = null) {
        // Skips building the prefixed text when the level is filtered out.
        if (!Logger.isLoggable(priority)) {
            return
        }
        val text = message.toString()
        val line = if (TAG.isNotBlank()) "$TAG: $text" else text
        if (throwable == null) {
            XLog.log(priority, line)
        } else {
            XLog.log(priority, line, throwable)
        }
    }

    class CacheInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            // Requests tagged "ONLY_NETWORK" always go to the network and get no cache fallback on
            // errors.
            if ("ONLY_NETWORK" == request.tag(String::class.java)) {
                return getNetworkResponse(chain, request)
            }
            return if (NetworkUtil.isConnected(App.instance)) { //有网络，获取网络数据
                var response: Response
                try {
                    // While CommonBiz reports the clock as unsynced, the request goes out with
                    // FORCE_NETWORK instead of the plain chain.
                    response = if (CommonBiz.isSysTimeSynced()) {
                        chain.proceed(request)
                    } else {
                        getNetworkResponse(chain, request)
                    }
                    // 当服务器发生异常时，使用缓存
                    if (response.code() >= 500) {
                        // The failed response is closed before the chain is called again for the
                        // cached copy.
                        response.close()
                        response = getCacheResponse(chain, request)
                    }

                } catch (e: ConnectException) {
                    log(Log.WARN, "CacheInterceptor: connectException: ${request.url()}")
                    // With FORCE_CACHE and no stored entry, OkHttp returns a synthetic 504 instead
                    // of throwing. Other IOExceptions are not caught here and reach the caller.
                    response = getCacheResponse(chain, request)
                } catch (e: SocketTimeoutException) {
                    log(Log.WARN, "CacheInterceptor: timeoutException: ${request.url()}")
                    response = getCacheResponse(chain, request)
                }
                response
            } else {
                //没网，获取本地缓存数据
                getCacheResponse(chain, request)
            }
        }

        private fun getNetworkResponse(chain: Interceptor.Chain, request: Request): Response {
            return chain.proceed(
                request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build()
            )
        }

        private fun getCacheResponse(chain: Interceptor.Chain, request: Request): Response {
            return chain.proceed(
                request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
            )
        }
    }

    /**
     * 解密拦截器
     */
    class ResponseDecryptInterceptor : Interceptor {

        /**
         * Runs inside CacheInterceptor, so what gets decrypted is the response that
         * DomainInterceptor passes up.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response = chain.proceed(request)
            // Only "APP_CONFIG" and "HOME_CONFIG" responses are decrypted, each with its own key
            // from IConstant. All other responses pass through unchanged.
            val tag = request.tag(String::class.java)
            if ("APP_CONFIG" == tag) {
                response = decryptResponse(response, IConstant.APP_CONFIG_KEY)
            } else if ("HOME_CONFIG" == tag) {
                response = decryptResponse(response, IConstant.HOME_CONFIG_KEY)
            }
            Log.e("xp_log", "serviceCreator response:"+response.toString())
            return response
        }

    }

    private fun decryptResponse(response: Response, key: String): Response {
        var generateResponse = response
        var rawType: MediaType? = null
        var rawText: String? = null
        try {
            // A response with no body is returned as it is.
            val bodyString = response.body() ?: return generateResponse
            rawType = bodyString.contentType()
            // string() consumes the body, so from here on a rebuilt body must be returned in every
            // branch.
            val bodyStringTemp = bodyString.string()
            rawText = bodyStringTemp
            var bodyStringResult: String
            // Text starting with "{" is taken as plain JSON and left as it is. Anything else is
            // Base64-decoded without line wrapping and passed to
            // SymmetricalCryptUtil.decryptAES128ECBPK5 with the key's bytes.
            if (bodyStringTemp.startsWith("{")) {
                bodyStringResult = bodyStringTemp
            } else {
                //解密成品串
                val decodeRaw = SymmetricalCryptUtil.decryptAES128ECBPK5(
                    Base64.decode(
                        bodyStringTemp,
                        Base64.NO_WRAP
                    ), key.toByteArray()
                ) ?: return generateResponse(bodyString.contentType(), bodyStringTemp, response)
                bodyStringResult = String(decodeRaw)
            }
            //返回新的response
            generateResponse =
                generateResponse(bodyString.contentType(), bodyStringResult, response)
        } catch (e: Throwable) {
            log(Log.WARN, Unit, e)
            val text = rawText
            // If the body was already read but not yet replaced, the raw text is rewrapped so the
            // caller never gets a consumed body. If the failure came before reading, rawText is
            // null and the original response is returned.
            if (text != null && generateResponse === response) {
                generateResponse = generateResponse(rawType, text, response)
            }
        }
        return generateResponse
    }

    private fun generateResponse(
        mediaType: MediaType?,
        resultString: String,
        resultResponse: Response
    ): Response {
        // Wraps the string in a new in-memory body and keeps the status, headers and request of
        // the given response.
        val body = ResponseBody.create(mediaType, resultString)
        return resultResponse.newBuilder().body(body).build()
    }

    private class DomainInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Only "APP_CONFIG" requests get the backup-domain retry; everything else proceeds
            // once.
            return if ("APP_CONFIG" == request.tag(String::class.java)) guaranteeRequest(
                chain,
                request
            ) else chain.proceed(request)
        }

        private fun guaranteeRequest(chain: Interceptor.Chain, original: Request): Response {
            var originalError: Throwable? = null
            var originalResponse: Response? = null
            try {
                originalResponse = chain.proceed(original)
                // Any status below 400, including redirects, counts as success.
                if (originalResponse.code() < 400) {
                    log(Log.INFO, "DomainInterceptor: 原始请求成功")
                    return originalResponse
                }
                // OkHttp makes the call's next request only once its last response is closed.
                val originalBody = originalResponse.body()
                val originalText = originalBody?.string() ?: ""
                originalResponse.close()
                // The closed response is replaced by a copy with an in-memory body, so it can
                // still be returned after the backup attempts.
                originalResponse = generateResponse(originalBody?.contentType(), originalText, originalResponse)
            } catch (t: Throwable) {
                originalError = t
                t.printStackTrace()
                log(Log.WARN, "DomainInterceptor: 原始请求出错，进行保护处理。")
            }
            return replaceRequest(chain, original, originalError, originalResponse)
        }

        /**
         * 替换后渠道后域名处理逻辑
         */
        private fun replaceRequest(
            chain: Interceptor.Chain, original: Request,
            originalError: Throwable? = null, originalResponse: Response? = null): Response {
            log(Log.INFO, "DomainInterceptor: replaceRequest START")
            var finalResponse: Response? = null
            var lastError: Throwable? = null
            // Backup hosts are tried in list order, and the first response below 400 wins. Scheme,
            // port, path and query come from the original URL.
            DomainUrlConfig.getBackupDomains().forEach { domainHost: String ->
                try {
                    //进行域名替换，如需path替换则需要其他逻辑进行处理
                    val urlBuilder = original.url().newBuilder()
                    urlBuilder.host(domainHost)
                    val newUrl = urlBuilder.build()
                    val newRequest = original.newBuilder().url(newUrl).build()
                    val response = chain.proceed(newRequest)
                    finalResponse = response
                    log(Log.DEBUG, "DomainInterceptor: do replace domain,original url=${original.url()}  newUrl=${newRequest.url()}")
                    if (response.code() < 400) {
                        log(Log.DEBUG, "DomainInterceptor: replaceRequest success,final request url=${newRequest.url()}")
                        return response //域名替换成功直接返回结果
                    } else {
                        log(Log.DEBUG, "DomainInterceptor: url=${newRequest.url()} failed. ${response.code()} $response")
                        val errorBody = response.body()
                        val errorText = errorBody?.string() ?: ""
                        response.close()
                        // Each failed backup's body is buffered the same way, so only the last one
                        // is kept for the fallback.
                        finalResponse = generateResponse(errorBody?.contentType(), errorText, response)
                    }
                } catch (e: Throwable) {
                    lastError = e
                }
            }

            log(Log.INFO, "DomainInterceptor: replaceRequest END,failed.")

            // A failed original response is preferred over any failed backup. For example,
            // original 503, backup A throws, backup B 404 gives the buffered 503. If the original
            // threw and A returned 404, A's response is returned.
            return when {
                originalResponse != null -> {
                    log(Log.INFO, "DomainInterceptor: throw original response.")
                    originalResponse
                }
                finalResponse != null -> {
                    log(Log.INFO, "DomainInterceptor: throw final response.")
                    finalResponse!!
                }
                else -> { //抛错
                    log(Log.INFO, "DomainInterceptor: throw error(不可能走这个逻辑) $originalError $lastError")
                    // Reached only when no attempt produced a response, such as an empty backup
                    // list after the original threw. The original error takes precedence over the
                    // last backup error.
                    throw originalError ?: lastError ?: Throwable("DomainInterceptor: Unknown domain error")
                }
            }
        }

        private fun isReject(response: Response): Boolean {
            return response.code() >= 400
        }
    }

    /**
     * 同步系统时间拦截器
     */
    class SyncTimeInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)
            // Only "APP_CONFIG" responses update the synced time. As a network interceptor, it
            // never sees cached responses.
            if ("APP_CONFIG" == request.tag(String::class.java)) {
                try {
                    //gmt时间格式
                    var date = response.headers()["Date"]
                    if (date?.isNotBlank() == true) {
                        // A Date header without "GMT" gets " GMT" appended, so Date.parse reads it
                        // as UTC and returns epoch milliseconds.
                        if (date.indexOf("GMT") == -1) {
                            date += " GMT"
                        }
                        CommonBiz.setSyncedTime(Date.parse(date))
                    }
                } catch (e: Throwable) {
                    // A malformed header is logged and ignored; the response is still returned.
                    log(Log.WARN, Unit, e)
                }
            }
            return response
        }
    }

    /**
     * 请求头拦截器
     */
    class RequestHeadersInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request().newBuilder()
            val headers = HttpHeader.getCommonHeaders()
            for ((key, value) in headers.entries) {
                // header() replaces any existing value with the same name, so the common headers
                // win over per-request ones.
                requestBuilder.header(key, value)
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * 响应头拦截器，用于配置网络缓存
     */
    class ResponseHeadersInterceptor :
        Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            return chain.proceed(chain.request())
                .newBuilder()
                .removeHeader("Vary")
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=0")
                .build()
        }
    }
}
