package com.velnera.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.kevinsawicki.http.HttpRequest
import com.velnera.appengine.download.DownloadCallBack
import com.velnera.appengine.download.DownloadManager
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Checks for a new build and downloads it.
 */
class UpdateEngine(context: Context) {

    /**
     * Fetches the check URL off the main thread and hands the body to the options' parser. The
     * listener hears, on the main thread, of the UpdateInfo, or of the error when the request fails
     * or the parser finds nothing.
     */
    fun check(options: UpdateOptions, listener: UpdateListener) {
        thread(name = "UpdateEngine") {
            val result = runCatching {
                val request = HttpRequest.get(options.checkUrl).headers(options.httpHeaders)
                val body = request.body()
                if (!request.ok()) throw IOException("HTTP ${request.code()} for ${options.checkUrl}")
                val parser = options.parser ?: throw IllegalStateException("No parser set")
                parser.parse(body) ?: throw IllegalStateException("No update in the response")
            }
            Handler(Looper.getMainLooper()).post {
                result.fold({ listener.onUpdateReturned(it) }, { listener.onError(it) })
            }
        }
    }

    companion object {
        /**
         * Downloads the build into the app's files, named after its version, checking the MD5.
         */
        @JvmStatic
        fun startDownload(context: Context, updateInfo: UpdateInfo, callBack: DownloadCallBack) {
            val file = File(context.filesDir, "update" + File.separator + updateInfo.versionCode + ".apk")
            DownloadManager.getInstance(context).startDownload(
                updateInfo.url, file.path, updateInfo.fileMd5, updateInfo.fileSize, file.path, null, callBack
            )
        }
    }
}
