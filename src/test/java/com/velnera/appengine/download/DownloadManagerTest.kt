/*
 * Serves a fixed 20,000-byte body from a local HTTP server and points
 * DownloadManager.startDownload at it. download() records the callback results in fields and polls
 * until onSuccess or onError has fired or ten seconds pass, idling the Robolectric main looper
 * each round so callbacks posted there run. One test expects the file at its target with the full
 * length reported; the other expects a wrong md5 to give an error and leave no file.
 */
package com.velnera.appengine.download

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadManagerTest {
    private val body = ByteArray(20_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private var downloaded: File? = null
    private var error: Throwable? = null
    private var loaded = 0L

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun download(md5: String, target: File) {
        val url = "http://127.0.0.1:${server.address.port}/app.apk"
        DownloadManager.getInstance(RuntimeEnvironment.getApplication()).startDownload(
            url, md5, md5, 0L, target.path, mapOf("Accept" to "*/*"),
            object : DownloadCallBack() {
                override fun onLoading(current: Long, total: Long) {
                    loaded = current
                }

                override fun onSuccess(file: File) {
                    downloaded = file
                }

                override fun onError(throwable: Throwable) {
                    error = throwable
                }
            })
        // Polling runs in 20 ms steps, at most about 500 of them; on timeout both results stay
        // null and the assertions fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (downloaded == null && error == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun downloadLandsWithTheRightMd5() {
        // Lowercase hex, two digits per byte: 0x0a becomes 0a, so the 16-byte digest gives 32
        // characters.
        val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
        val target = File(RuntimeEnvironment.getApplication().filesDir, "$md5.apk")

        download(md5, target)

        assertNull(error)
        assertEquals(target, downloaded)
        assertArrayEquals(body, target.readBytes())
        // The last onLoading call must report all 20,000 bytes.
        assertEquals(body.size.toLong(), loaded)
    }

    @Test
    fun wrongMd5ReportsAnErrorAndKeepsNoFile() {
        val target = File(RuntimeEnvironment.getApplication().filesDir, "bad.apk")

        download("0123456789abcdef0123456789abcdef", target)

        assertNull(downloaded)
        assertNotNull(error)
        // A failed check must not leave the download at its target path.
        assertFalse(target.exists())
    }
}
