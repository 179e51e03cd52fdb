/*
 * Runs three independent network checks as suspend functions on the IO dispatcher, each after a
 * 1.5-second pause: local connectivity, DNS followed by a plain HTTP probe, and the app's own
 * server. The server and HTTP checks catch every Throwable, log it as a warning and report false.
 * No state is shared, so the checks can be called in any order.
 */
package com.cytavel.launcher.detect

import android.content.Context
import com.elvishew.xlog.XLog
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.NetworkUtil
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object NetworkDetectUtil {
    private const val TAG = "NetworkDetectUtil"

    suspend fun testRouter(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        delay(1500)
        NetworkUtil.isConnected(ctx)
    }

    suspend fun testDNS(): Boolean = withContext(Dispatchers.IO) {
        delay(1500)
        // The HTTP probe runs only when the DNS check passes.
        NetworkUtil.isDnsOk() && testNet()
    }

    suspend fun testServer(): Boolean = withContext(Dispatchers.IO) {
        delay(1500)
        try {
            val timeCall = AppNetwork.getTimeInfoCall()
            // Only a 5xx fails here; a 4xx falls through to the config check.
            if (timeCall.execute().code() >= 500) return@withContext false
            val configInfoStr = HomeCacheManager.getString("key_app_list_config", null)
            // With no cached config, the time request alone decides the result.
            if (configInfoStr.isNullOrBlank()) return@withContext true
            // Only a server error (5xx) counts as a failed server
            AppNetwork.getAppListConfigCall(
                configInfoStr, "ONLY_NETWORK"
            ).execute().code() < 500
        } catch (e: Throwable) {
            logWarn("testServer", e)
            false
        }
    }

    /**
     * 测试网络
     */
    private fun testNet(): Boolean {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("http://www.baidu.com")
            conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("Connection", "close")
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            val responseCode = conn.responseCode
            // Only an exact 200 passes; a 204 or an unfollowed redirect returns false.
            return responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Throwable) {
            logWarn("testNet", e)
        } finally {
            // This runs on every path, including the early return, so the connection is always
            // released.
            conn?.disconnect()
        }
        return false
    }

    private fun logWarn(msg: String, e: Throwable) {
        // 5 is the warning log level
        if (Logger.isLoggable(5)) {
            XLog.log(5, if (TAG.isNotBlank()) "$TAG: $msg" else msg, e)
        }
    }
}
