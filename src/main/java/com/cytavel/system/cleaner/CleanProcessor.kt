/*
 * Base for cleaning steps: subclasses scan a CleanPoint into CleanPointCeil entries and handle
 * single entries, while shared helpers build a whitelist of package names to spare and write debug
 * logs.
 */
package com.cytavel.system.cleaner

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

abstract class CleanProcessor {
    abstract suspend fun scan(parent: CleanPoint): List<CleanPointCeil>

    abstract suspend fun handleCleanPoint(point: CleanPointCeil)

    /**
     * 获取默认的安全白名单 (当前包名、桌面包名、当前前台应用)
     */
    protected fun getDefaultWhitelist(
        context: Context,
        packageManager: PackageManager,
        activityManager: ActivityManager,
    ): Set<String> {
        // A set is used so a launcher that is also the foreground app, or this app itself, appears
        // only once.
        val whitelist = mutableSetOf<String>()
        // 1. 当前应用
        whitelist.add(context.packageName)
        // 2. 当前桌面 (Launcher)
        MemoryCleaner.getLauncherPackageName(packageManager)?.let {
            if (it.isNotEmpty()) whitelist.add(it)
        }
        // 3. 当前前台应用 (Top Activity)
        MemoryCleaner.getTopPackageNameSafely(activityManager)?.let {
            if (it.isNotEmpty()) whitelist.add(it)
        }
        return whitelist
    }

    protected fun log(tag: String = "CleanProcessor", creator: () -> String) {
        Log.d(tag, creator.invoke())
    }
}
