package com.cytavel.launcher.settings.task

import android.os.AsyncTask
import com.cytavel.launcher.settings.clean.JunkInfo

/**
 * Runs a scan in the background and hands its start, each find and its result to the callback.
 */
@Suppress("DEPRECATION")
abstract class JunkScanTask(private val callback: IScanCallback) : AsyncTask<Void, JunkInfo, ArrayList<JunkInfo>>() {

    override fun onPreExecute() {
        callback.onBegin()
    }

    override fun onProgressUpdate(vararg values: JunkInfo) {
        values.forEach { callback.onProgress(it) }
    }

    override fun onPostExecute(result: ArrayList<JunkInfo>) {
        callback.onFinish(result)
    }

    /**
     * The bytes of a file, or of everything under a folder.
     */
    protected fun sizeOf(file: java.io.File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
