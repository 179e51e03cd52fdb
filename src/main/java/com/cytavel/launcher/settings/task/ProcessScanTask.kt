package com.cytavel.launcher.settings.task

import android.app.ActivityManager
import android.content.Context
import com.cytavel.launcher.App
import com.cytavel.launcher.settings.clean.JunkInfo

/**
 * Finds the running app processes and the memory each holds.
 */
class ProcessScanTask(callback: IScanCallback) : JunkScanTask(callback) {

    override fun doInBackground(vararg params: Void?): ArrayList<JunkInfo> {
        val junks = ArrayList<JunkInfo>()
        val am = App.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in am.runningAppProcesses.orEmpty()) {
            if (isCancelled) break
            val memory = am.getProcessMemoryInfo(intArrayOf(process.pid)).firstOrNull()
            val size = (memory?.totalPss ?: 0) * 1024L
            process.pkgList.orEmpty().forEach { pkg ->
                val junk = JunkInfo(packageName = pkg, size = size)
                junks.add(junk)
                publishProgress(junk)
            }
        }
        return junks
    }
}
