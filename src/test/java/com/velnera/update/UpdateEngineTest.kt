/*
 * Runs UpdateEngine.check with ApkUpdateParser and a token header against a local server. check()
 * stores whichever of onUpdateReturned or onError fires and polls for up to ten seconds, idling
 * the main looper so callbacks posted there run. One test expects the parsed update and the header
 * to arrive; the other expects an error and no update.
 */
package com.velnera.update

import android.app.Application
import android.os.Looper
import com.cytavel.launcher.update.ApkUpdateParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateEngineTest {
    private lateinit var server: HttpServer
    private var info: UpdateInfo? = null
    private var error: Throwable? = null
    private var token: String? = null

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/upgrade") { exchange ->
            token = exchange.requestHeaders.getFirst("token")
            // Query ok gets code 0 with an update whose verCode 60 and fileMd5 abc the test
            // expects back; any other query gets code 1 with no data.
            val json = if (exchange.requestURI.query == "ok") {
                """{"code":0,"data":{"verName":"1.1","verCode":60,"fileUrl":"http://127.0.0.1/a.apk","fileMd5":"abc","fileSize":10}}"""
            } else {
                """{"code":1}"""
            }
            val bytes = json.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun check(query: String) {
        val ctx = RuntimeEnvironment.getApplication()
        val options = UpdateOptions.Builder(ctx)
            .addHttpHeaders(mapOf("token" to "t1"))
            .setParser(ApkUpdateParser())
            .checkUrl("http://127.0.0.1:${server.address.port}/upgrade?$query")
            .build()
        UpdateEngine(ctx).check(options, object : UpdateListener {
            override fun onError(throwable: Throwable) {
                error = throwable
            }

            override fun onUpdateReturned(updateInfo: UpdateInfo) {
                info = updateInfo
            }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (info == null && error == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun checkReturnsTheParsedUpdate() {
        check("ok")

        assertNull(error)
        assertEquals(60, info!!.versionCode)
        assertEquals("abc", info!!.fileMd5)
        assertTrue(info!!.hasUpdate())
        assertEquals("t1", token)
    }

    @Test
    fun responseWithoutAnUpdateReportsAnError() {
        // fail is simply a query other than ok, so it gets the code-1 reply.
        check("fail")

        assertNull(info)
        assertNotNull(error)
    }
}
