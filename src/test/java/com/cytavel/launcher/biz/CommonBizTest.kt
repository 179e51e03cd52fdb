/*
 * Runs CommonBiz.syncTime against a local HTTP server listening on the port of
 * DomainUrlConfig.getBaseUrl(). The server's /time handler returns whatever timeBody holds, so
 * each test sets timeBody before the call. A server time one hour ahead must set the synced flag,
 * the stored SP_HOME_KEY_DIFF_TIME offset and TimeUtil.getNowTime. An empty object must make
 * syncTime return false. The server is started before and stopped after every test.
 */
package com.cytavel.launcher.biz

import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.DomainUrlConfig
import com.cytavel.launcher.utils.IConstant
import com.cytavel.tvcore.util.TimeUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonBizTest {

    private val hour = 3_600_000L
    private var timeBody = ""
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(DomainUrlConfig.getBaseUrl()).port), 0)
        server.createContext("/time") { exchange ->
            val body = timeBody.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun syncsTheClockFromTheServerTime() {
        // The server's clock runs an hour ahead of the device's.
        timeBody = """{"stime":${System.currentTimeMillis() + hour}}"""

        assertTrue(runBlocking { CommonBiz.syncTime() })

        assertTrue(CommonBiz.isSysTimeSynced())
        // The 10_000 ms tolerance allows for time passing between building the body and the sync.
        // For example, a stored offset of 3_600_200 is 200 ms off the hour and passes.
        assertTrue(abs(HomeCacheManager.getLong(IConstant.SP_HOME_KEY_DIFF_TIME, 0L) - hour) < 10_000)
        assertTrue(abs(TimeUtil.getNowTime() - System.currentTimeMillis() - hour) < 10_000)
    }

    @Test
    fun noServerTimeIsNoSync() {
        timeBody = "{}"

        assertFalse(runBlocking { CommonBiz.syncTime() })
    }
}
