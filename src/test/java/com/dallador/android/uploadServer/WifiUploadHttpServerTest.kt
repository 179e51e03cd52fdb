/*
 * Runs WifiUploadHttpServer on a free port and posts one multipart upload as a phone browser
 * would, then checks the reply page, the listener's reports and the saved file. The listener's
 * callbacks fill thread-safe lists that are read only after the response has arrived.
 */
package com.dallador.android.uploadServer

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiUploadHttpServerTest {

    @Test
    fun phoneUploadIsSavedAndReported() {
        val app = RuntimeEnvironment.getApplication()
        // Nothing listens on port 9 here, so the fallback upload page is served.
        val server = WifiUploadHttpServer(0, "http://127.0.0.1:9/index.html", "http://127.0.0.1:9/toast.html", app)
        val uploaded = CopyOnWriteArrayList<Pair<File, Boolean>>()
        val progress = CopyOnWriteArrayList<Int>()
        server.setOnStatusUpdateListener(object : OnStatusUpdateListener {
            override fun onUploadingFile(file: File, success: Boolean) {
                uploaded.add(file to success)
            }

            override fun onDownloadingFile(file: File, success: Boolean) {}

            override fun onUploadingProgressUpdate(progressValue: Int) {
                progress.add(progressValue)
            }
        })
        server.openStart()
        try {
            // 50,000 bytes cycling through 0..198 make a dropped or shifted chunk change the saved
            // content.
            val picture = ByteArray(50_000) { (it % 199).toByte() }
            val boundary = "----phoneUpload"
            val connection = URL("http://127.0.0.1:${server.listeningPort}/upload").openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use {
                // The multipart body is written by hand: two dashes plus the header's boundary,
                // part headers naming field file and filename beach.jpg, a blank line, the data,
                // then the boundary with two trailing dashes to close the body.
                it.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"beach.jpg\"\r\n" +
                        "Content-Type: image/jpeg\r\n\r\n").toByteArray())
                it.write(picture)
                it.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Asking for the response code completes the request and waits for the reply; the
            // checks below expect the upload to be saved and reported by then.
            assertEquals(200, connection.responseCode)
            assertTrue(connection.inputStream.bufferedReader().readText().contains("<form"))

            val saved = File(app.filesDir, "upload/beach.jpg")
            assertEquals(listOf(saved to true), uploaded.toList())
            assertArrayEquals(picture, saved.readBytes())
            assertEquals(100, progress.last())
        } finally {
            server.stop()
        }
    }
}
