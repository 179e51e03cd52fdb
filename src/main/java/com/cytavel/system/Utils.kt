/*
 * Small helpers for Context, ApplicationInfo, byte sizes and strings. The icon and label loaders
 * return a caller-given default instead of throwing. The size formatters turn a byte count into a
 * short string with a unit.
 */
package com.cytavel.system

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import com.cytavel.lib.util.NumberUtils

private val STORAGE_SIZE_UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

/**
 * Looked up on every access from the application context.
 */
internal val Context.activityManager: ActivityManager
    get() = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

/**
 * load icon safely
 */
internal fun ApplicationInfo.loadIconSafely(pm: PackageManager, def: Drawable? = null): Drawable? {
    return try {
        // Any Throwable from loadIcon yields def, which is null unless given.
        loadIcon(pm)
    } catch (e: Throwable) {
        def
    }
}

/**
 * load label safely
 */
internal fun ApplicationInfo.loadLabelSafely(pm: PackageManager, def: String? = null): String? {
    return try {
        loadLabel(pm).toString()
    } catch (e: Throwable) {
        def
    }
}

/**
 * Format Storage Size. e.g. 1024L => 1024B
 */
internal fun Long.toStorageSizeFormat(): String {
    // Up to and including 1024, the raw byte count is printed, e.g. 1024 gives 1024B.
    if (this <= 1024) {
        return toString() + STORAGE_SIZE_UNITS[0]
    }
    var len = toDouble()
    var index = 0
    // Divides by 1024 while the value is above it: 1536 becomes 1.5 with index 1 (KB), and 1048576
    // stops at 1024 KB because the test is strictly greater.
    while (len > 1024) {
        len /= 1024.0
        index++
    }
    return NumberUtils.toDecimal1(len) + STORAGE_SIZE_UNITS[index]
}

internal fun Long.toStorageSizeFormatSafely(): String {
    // Negative sizes show as 0B instead of a negative byte count.
    if (this < 0) return "0${STORAGE_SIZE_UNITS[0]}"
    return toStorageSizeFormat()
}

/**
 * return def if this is null or empty
 */
internal fun String?.defaultIfNullOrEmpty(def: String): String {
    return if (isNullOrEmpty()) def else this
}

/**
 * return def if this is null or empty
 */
internal inline fun String?.defaultIfNullOrEmpty(def: () -> String): String {
    return if (isNullOrEmpty()) def() else this
}
