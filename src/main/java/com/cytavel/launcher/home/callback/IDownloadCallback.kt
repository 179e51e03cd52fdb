/*
 * Receives a download's start, progress, success with its file, error and cancellation.
 */
package com.cytavel.launcher.home.callback

import java.io.File

interface IDownloadCallback {
    fun onSuccess(file: File)
    fun onError(e: Throwable)
    fun onCancelled()
    fun onLoading(current: Long, total: Long)
    fun onStart()
}
