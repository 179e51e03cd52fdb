/*
 * Decides which installed packages count as memory-cleaning targets, and stops their processes
 * when a cleaning point is handled. Construction builds a default keep set and removes any
 * blacklisted names from it. isTargetPackage then checks the ignore list, the blacklist, the keep
 * sets and the system-app flags in that order, so earlier lists win. handleCleanPoint works only
 * on memory points: it kills the point's pid, then asks the activity manager to kill background
 * processes for each related package.
 */
package com.cytavel.system.cleaner

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.Log
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 内存清理
 */
abstract class MemoryCleaner(
    protected val context: Context,
    protected val whiteList: List<String>,
    protected val blackList: List<String>,
    protected val ignoreList: List<String>
) : CleanProcessor() {

    protected val mActivityManager: ActivityManager =
        context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    protected val mPackageManager: PackageManager = context.applicationContext.packageManager
    /**
     * Built once in init and kept mutable so that blacklisted names can be removed from it.
     */
    private val mDefaultWhitelistPkg: MutableSet<String> // 保留的应用，不被清理

    companion object {
        const val KB = 1024L
        const val M = KB * KB

        // Drawn once per class load, so every point made by newFakeCleanPoint in one process
        // reports the same size, between 10 and 30 MiB (M is 1024 × 1024 bytes).
        internal val FAKE_PROCESS = Random.nextLong(from = 10 * M, until = 30 * M)
        // This value is negative, so the pid > 0 check in handleCleanPoint skips
        // Process.killProcess for such points; with an empty relatePkg, nothing is killed for
        // them.
        internal var FAKE_PROCESS_PID: Int = -0x11
            private set

        @JvmStatic
        internal fun newFakeCleanPoint(parent: CleanPoint): CleanPointCeil = CleanPointCeil.newMemory(
            parent = parent,
            relatePkg = listOf(),
            name = "fake_process",
            pid = FAKE_PROCESS_PID,
            customSize = FAKE_PROCESS,
            memoryInfo = null
        )

        // Devices on API 23 (M) and up get MemoryCleanerImpl23 and older ones get
        // MemoryCleanerImpl; the white and black lists default to those in CleanupBiz.
        @JvmStatic
        fun create(
            context: Context,
            ignoreList: List<String> = listOf(),
            whiteList: List<String> = CleanupBiz.whiteList,
            blackList: List<String> = CleanupBiz.blackList,
        ): CleanProcessor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MemoryCleanerImpl23(context, whiteList, blackList, ignoreList)
        } else {
            MemoryCleanerImpl(context, whiteList, blackList, ignoreList)
        }

        // 获取AvailMemorySize
        @JvmStatic
        internal fun getAvailMemorySize(activityManager: ActivityManager): Long {
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo.availMem
        }

        @JvmStatic
        fun getTopPackageNameSafely(activityManager: ActivityManager): String? {
            // Below Lollipop, the first task's top activity is read directly and the process list
            // is not consulted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                val runningTasks = activityManager.getRunningTasks(1)
                return runningTasks.getOrNull(0)?.topActivity?.packageName
            }

            // 先取出"getRunningAppProcesses"中的第一个进程，若它的进程名和第一个包名相同，则认为它是顶部app；
            // 否则通过"getRunningTasks"来获得顶部app
            val runningAppProcesses = activityManager.runningAppProcesses
            runningAppProcesses?.getOrNull(0)?.let {
                // The first process is trusted only when its name equals its first package, as
                // with a main process named com.example.app; a process such as
                // com.example.app:push fails this check and falls through to getRunningTasks.
                if (it.processName == it.pkgList.getOrNull(0)) {
                    return it.processName
                }
            }

            //noinspection deprecation
            val runningTasks = activityManager.getRunningTasks(1)
            return runningTasks.getOrNull(0)?.topActivity?.packageName
        }

        @JvmStatic
        internal fun getLauncherPackageName(packageManager: PackageManager): String? {
            return try {
                // If no home activity resolves, reading packageName on the result throws, and the
                // catch turns that into null.
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .resolveActivityInfo(packageManager, 0).packageName
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }

        @JvmStatic
        internal fun getApplicationInfoSafely(packageManager: PackageManager, packageName: String): ApplicationInfo? = try {
            packageManager.getPackageInfo(packageName, 0)?.applicationInfo
        } catch (e: Throwable) {
            null
        }

        @JvmStatic
        internal fun isSystemApp(info: ApplicationInfo): Boolean {
            // An updated system app is treated as a user app and can be cleaned; only a system app
            // that has not been updated returns true.
            val isUpdatedSystemApp = (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            return if (isUpdatedSystemApp) false
            else (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        }
    }

    init {
        mDefaultWhitelistPkg = getDefaultWhitelist(context, mPackageManager, mActivityManager).toMutableSet()

        // 如果黑名单配置了，默认白名单中有的，则移除
        blackList.forEach {
            if (it in mDefaultWhitelistPkg) {
                mDefaultWhitelistPkg.remove(it)
            }
        }
    }

    /**
     * The order decides the result: ignoreList beats blackList, which beats both keep sets, so a
     * package in both ignoreList and blackList returns false.
     */
    protected fun isTargetPackage(packageName: String): Boolean = when {
        packageName in ignoreList -> false.also {
            Log.d("CleanProcessor", "scan ----> filter packageName:  it=($packageName) is in ignoreList, ignore it.")
        }

        packageName in blackList -> true.also {
            Log.d("CleanProcessor", "scan ----> filter packageName:  it=($packageName) is in blackList, add it.")
        }

        packageName in mDefaultWhitelistPkg || packageName in whiteList -> false.also {
            Log.d(
                "CleanProcessor",
                "scan ----> filter packageName:  it=($packageName) is in whiteList or defaultWhitelist, ignore it."
            )
        }

        else -> { // 系统应用不清理，其余应用作为清理目标
            val packageInfo = getApplicationInfoSafely(mPackageManager, packageName)
            // If the package info cannot be read (null), the package is still treated as a target.
            if (packageInfo != null && isSystemApp(packageInfo)) {
                Log.d("CleanProcessor", "scan ----> filter packageName: it=($packageName) is system app, ignore it.")
                false
            } else {
                true
            }
        }
    }

    override suspend fun handleCleanPoint(point: CleanPointCeil) {
        try {
            // Points that are already cleaned, or are not memory points, are left untouched,
            // including their status.
            if (point.isCleaned || point !is CleanPointCeil.Memory) return
            // The status is set to 1 before killing, to 4 afterwards, and to 3 if anything outside
            // the inner catches throws.
            point.status = 1
            withContext(Dispatchers.Default) {
                // Errors from killing a process or package are only printed, so one failure
                // neither stops the rest nor changes the final status.
                if (point.pid > 0) {
                    try {
                        Log.d("ProcessCleaner", "handleCleanPoint -> Process.killProcess(${point.pid}) invoked.")
                        Process.killProcess(point.pid)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                point.relatePkg.forEach {
                    try {
                        Log.d("ProcessCleaner", "handleCleanPoint -> killBackgroundProcesses($it) invoked.")
                        mActivityManager.killBackgroundProcesses(it)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            point.status = 4
        } catch (e: Throwable) {
            e.printStackTrace()
            point.status = 3
        }
    }

}
