/*
 * Runs an update check through UpdateEngine with the common headers and ApkUpdateParser. When the
 * parsed info reports an update, it downloads the package and passes the file to
 * ApkUpdateListener. Toasts for a failure or for no update appear only on manual checks.
 */
package com.cytavel.launcher.update

import android.content.Context
import com.cytavel.launcher.R
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.tvcore.ext.toast
import com.velnera.appengine.download.DownloadCallBack
import com.velnera.update.UpdateEngine
import com.velnera.update.UpdateInfo
import com.velnera.update.UpdateListener
import com.velnera.update.UpdateOptions
import java.io.File

object ApkUpdateManager {

    fun checkUpdate(
        ctx: Context,
        listener: ApkUpdateListener,
        checkUrl: String?,
        isManual: Boolean
    ) {
        // A blank or null URL returns without any callback, so onCheckFinish is not called in that
        // case.
        if (checkUrl.isNullOrBlank()) return

        val engine = UpdateEngine(ctx)
        val options = UpdateOptions.Builder(ctx)
            .addHttpHeaders(HttpHeader.getCommonHeaders())
            .setParser(ApkUpdateParser())
            .checkUrl(checkUrl)
            .build()

        engine.check(options, object : UpdateListener {
            override fun onError(throwable: Throwable) {
                listener.onCheckFinish()
                if (isManual) {
                    ctx.toast(R.string.about_us_check_update_failed)
                }
            }

            override fun onUpdateReturned(updateInfo: UpdateInfo) {
                // onCheckFinish fires before any download starts, so it marks the end of the
                // check, not of the download.
                listener.onCheckFinish()
                if (updateInfo.hasUpdate()) {
                    UpdateEngine.startDownload(ctx, updateInfo, object :
                        DownloadCallBack() {
                        override fun onSuccess(file: File) {
                            // The cast holds because the options use ApkUpdateParser, which builds
                            // ApkUpdateInfo.
                            listener.onDownloadSuccess(file, updateInfo as ApkUpdateInfo)
                        }

                        override fun onLoading(current: Long, total: Long) {
                        }

                        override fun onCancelled() {
                        }

                        override fun onError(throwable: Throwable) {
                        }

                        override fun onStarted() {
                        }
                    })
                } else if (isManual) {
                    ctx.toast(R.string.about_us_check_no_update)
                }
            }
        })
    }

    interface ApkUpdateListener {
        fun onDownloadSuccess(file: File, updateInfo: ApkUpdateInfo)
        fun onCheckFinish()
    }
}
