/*
 * Finds and deletes each installed app's cache folder under the external storage Android/data
 * tree. The constructor sets the base path once. If either storage permission is missing, the path
 * is empty, so scan finds no folders. scan runs over the installed apps on the IO dispatcher and
 * skips unchanged system apps and whitelisted packages. It wraps each cache folder with a non-zero
 * size in an AppCache entry that carries the size, icon and label. handleCleanPoint takes such an
 * entry, deletes its folders recursively and records progress in a numeric status.
 */
package com.cytavel.system.cleaner

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Environment
import androidx.core.app.ActivityCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class AppCacheCleaner(private val context: Context, private val whiteList: List<String>) : FileCleaner(context) {
    private val mPackageManager: PackageManager = context.applicationContext.packageManager
    /**
     * Holds the package names from getDefaultWhitelist. filterPackage checks it together with the
     * caller's whiteList, and a package in either set is never scanned.
     */
    private val mDefaultWhitelist: Set<String>
    private val parentPath: String

    init {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        mDefaultWhitelist = getDefaultWhitelist(context, mPackageManager, activityManager)

        // External app data is only reachable with storage permissions; otherwise no cache is scanned
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            parentPath = combinePath(Environment.getExternalStorageDirectory().absolutePath, "Android", "data")
        } else {
            parentPath = ""
        }
    }

    override suspend fun scan(parent: CleanPoint): List<CleanPointCeil> {
        return withContext(Dispatchers.IO) {
            val appCacheList = mutableListOf<CleanPointCeil>()
            val applications = mPackageManager.getInstalledApplications(0)
            if (applications.isEmpty()) return@withContext appCacheList

            for (applicationInfo in applications) {
                // Checks for cancellation before each app and returns the entries collected so far
                // instead of throwing.
                if (!isActive) return@withContext appCacheList
                val packageName = applicationInfo.packageName
                // Skip pure system apps that were neither updated nor installed on external storage
                val isSystemApp = applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM > 0
                        && applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0
                        && applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == 0
                if (isSystemApp || !filterPackage(packageName)) {
                    continue
                }

                val cacheFiles = getPackageCacheFiles(packageName)
                // A null folder list counts as 0. So an app with no cache folder, or one whose
                // files sum to 0 bytes, adds no entry.
                val totalSize = cacheFiles?.sumOf { file -> calFileSize(file) } ?: 0L
                if (totalSize > 0) {
                    var icon: Drawable? = null
                    // Failures in loading the icon or label are caught and ignored, so one package
                    // cannot stop the scan. The entry is still added, using whatever values
                    // loaded.
                    try {
                        icon = applicationInfo.loadIcon(mPackageManager)
                    } catch (e: Throwable) {
                    }
                    var label: String? = null
                    try {
                        label = applicationInfo.loadLabel(mPackageManager).toString()
                    } catch (e: Throwable) {
                    }
                    val appCache = CleanPointCeil.AppCache(
                            parent,
                            icon,
                            label.toString(),
                            cacheFiles.orEmpty(),
                            totalSize
                    ).apply {
                        // The new entry takes its parent's current selection state.
                        setSelected(parent.isSelected, false)
                    }
                    appCacheList.add(appCache)
                }
            }
            return@withContext appCacheList
        }
    }


    private fun getPackageCacheFiles(packageName: String): List<File>? {
        if (parentPath.isEmpty()) return null
        // The Android/data/<package>/cache directory is returned as the app's cache, so cleaning
        // removes only that cache subfolder.
        val targetPath = combinePath(parentPath, packageName, "cache")
        val file = File(targetPath)
        return if (file.exists()) listOf(file) else null
    }

    override suspend fun handleCleanPoint(point: CleanPointCeil) {
        try {
            // A point that is already cleaned, or that is not an AppCache, returns at once with
            // its status unchanged.
            if (point.isCleaned) return
            if (point !is CleanPointCeil.AppCache) return
            // Status is set to 1 before deletion and to 4 after it. Any throwable raised in
            // between is printed and leaves the status at 3.
            point.status = 1
            if (!point.cacheFiles.isNullOrEmpty()) {
                withContext(Dispatchers.IO) {
                    point.cacheFiles?.forEach { it.deleteRecursively() }
                }
            }
            point.status = 4
        } catch (e: Throwable) {
            e.printStackTrace()
            point.status = 3
        }
    }

    private fun filterPackage(packageName: String): Boolean {
        // Returns true only when neither whitelist holds the name. For example, with whiteList set
        // to ["a.b"], package "a.b" gives false and scan skips it.
        return !mDefaultWhitelist.contains(packageName) && !whiteList.contains(packageName)
    }
}
