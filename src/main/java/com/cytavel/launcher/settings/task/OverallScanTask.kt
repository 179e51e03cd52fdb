package com.cytavel.launcher.settings.task

import android.os.Environment
import com.cytavel.launcher.settings.clean.JunkInfo
import java.io.File

/**
 * Searches the shared storage for leftover apks and for temporary and log files. The result has
 * one entry for each of those two kinds that was found, holding its files as children.
 */
class OverallScanTask(callback: IScanCallback) : JunkScanTask(callback) {

    private val apks = ArrayList<JunkInfo>()
    private val tmpFiles = ArrayList<JunkInfo>()

    override fun doInBackground(vararg params: Void?): ArrayList<JunkInfo> {
        scan(Environment.getExternalStorageDirectory())
        return arrayListOf(apks, tmpFiles).filter { it.isNotEmpty() }.mapTo(ArrayList()) { files ->
            JunkInfo(size = files.sumOf { it.size }, children = files)
        }
    }

    private fun scan(dir: File) {
        for (file in dir.listFiles().orEmpty()) {
            if (isCancelled) return
            if (file.isDirectory) {
                scan(file)
                continue
            }
            val name = file.name.lowercase()
            val kind = when {
                name.endsWith(".apk") -> apks
                name.endsWith(".log") || name.endsWith(".tmp") || name.endsWith(".temp") -> tmpFiles
                else -> continue
            }
            val junk = JunkInfo(path = file.absolutePath, size = file.length())
            kind.add(junk)
            publishProgress(junk)
        }
    }
}
