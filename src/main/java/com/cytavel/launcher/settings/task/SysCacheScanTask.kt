package com.cytavel.launcher.settings.task

import com.cytavel.launcher.App
import com.cytavel.launcher.settings.clean.JunkInfo
import java.io.File

/**
 * Measures the apps' external caches: every installed app, or only [packageNames] when given.
 * Each app's cache folder is found the way CleanManager cleans it, from this app's own.
 */
class SysCacheScanTask(callback: IScanCallback, private val packageNames: List<String>?) : JunkScanTask(callback) {

    override fun doInBackground(vararg params: Void?): ArrayList<JunkInfo> {
        val junks = ArrayList<JunkInfo>()
        val context = App.instance
        val ownCache = context.externalCacheDir?.absolutePath ?: return junks
        val packages = packageNames ?: context.packageManager.getInstalledApplications(0).map { it.packageName }
        for (pkg in packages) {
            if (isCancelled) break
            val cacheDir = File(ownCache.replace(context.packageName, pkg))
            val size = if (cacheDir.isDirectory) sizeOf(cacheDir) else 0L
            if (size > 0) {
                val junk = JunkInfo(packageName = pkg, path = cacheDir.absolutePath, size = size)
                junks.add(junk)
                publishProgress(junk)
            }
        }
        return junks
    }
}
