/*
 * Base for cleaners that work on files. It joins path segments with the platform separator and
 * measures sizes with a loop-based SizeCalculator. A missing file counts as zero bytes. At
 * construction it fetches the package manager and a default whitelist.
 */
package com.cytavel.system.cleaner

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/**
 * Lets callers write "/sdcard".combinePath("Android") and uses the same separator rule as the
 * companion.
 */
internal fun String.combinePath(path2: String): String = FileCleaner.combinePath(this, path2)

abstract class FileCleaner(private val context: Context) : CleanProcessor() {

    private val mPackageManager: PackageManager
    internal val sizeCalculator: SizeCalculator =
        SizeCalculator.LoopSizeCalculator()
    private val mDefaultWhitelist: Set<String>

    protected fun calFileSize(
        path: String
    ): Long {
        return calFileSize(File(path))
    }

    protected fun calFileSize(
        file: File
    ): Long {
        // Missing paths return 0 without calling the calculator.
        return if (!file.exists()) {
            0L
        } else sizeCalculator.calculate(file)
    }

    companion object {
        internal fun combinePath(path1: String, path2: String): String {
            // Adds a separator only when path1 lacks a trailing one: "/data" and "cache" give
            // "/data/cache", and "/data/" and "cache" give the same.
            return if (path1.endsWith(File.separatorChar)) {
                path1 + path2
            } else path1 + File.separatorChar + path2
        }

        internal fun combinePath(
            vararg other: String
        ): String {
            val sb = StringBuilder()
            var i = 0
            for (t in other) {
                // The first segment is appended as is. Later segments get a separator unless the
                // text already ends with one. ("/sdcard", "Android", "data") gives
                // "/sdcard/Android/data", and no arguments give "".
                if (i++ == 0 || sb.endsWith(File.separatorChar)) {
                    sb.append(t)
                } else {
                    sb.append(File.separatorChar)
                    sb.append(t)
                }
            }
            return sb.toString()
        }
    }

    // Runs after the property initializers, and it assigns mPackageManager before it is passed
    // into getDefaultWhitelist.
    init {
        mPackageManager = this.context.applicationContext.packageManager
        mDefaultWhitelist = getDefaultWhitelist(
            this.context,
            mPackageManager,
            context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        )
    }
}
