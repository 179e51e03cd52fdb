package com.cytavel.tvcore.exception

import android.content.Context
import java.io.File

fun StringBuilder.appendLine(): StringBuilder {
    append(0xA.toChar())
    return this
}

fun StringBuilder.appendLine(value: String): StringBuilder {
    append(value)
    append(0xA.toChar())
    return this
}

/**
 * Falls back to the internal files dir when external storage is unmounted or getExternalFilesDir
 * returns null.
 */
fun getPreferredCacheDir(context: Context): File {
    return if (DeviceUtil.isExternalStorageAvailable()) {
        context.applicationContext.getExternalFilesDir("ucs") ?: File(context.filesDir, "ucs")
    } else {
        File(context.filesDir, "ucs")
    }
}
