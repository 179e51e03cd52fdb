/*
 * Gathers device and process diagnostics: static Build fields, a root heuristic, process and
 * system memory figures, partition statistics and a process name read from procfs. Each call is
 * independent, so the calls may come in any order; the only shared data is the fixed list of su
 * paths. The SD card and file lookups return null when storage is not mounted, which suits
 * StatFsCompat, whose helpers take a nullable StatFs and give zero for null.
 */
package com.cytavel.tvcore.exception

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.Process
import android.os.StatFs
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal object DeviceUtil {
    /**
     * 收集build相关字段
     */
    @JvmStatic
    fun getAllBuildField(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // Each field is read with a null receiver, which works only for static fields; any field
        // that throws is caught below, so one failure does not stop the loop.
        for (field in Build::class.java.declaredFields) {
            try {
                field.isAccessible = true
                val key = field.name
                val value = field[null]?.toString()
                ilogv { "try get build field(name=$key,value=$value)" }
                // Null values and empty strings are left out, so the map holds only non-empty
                // values.
                if (!value.isNullOrEmpty()) {
                    result[key] = value
                }
            } catch (t: Throwable) {
                ilogd { "an error occured when collect build field" }
            }
        }
        return result
    }

    /**
     * 是否有root权限
     */
    @JvmStatic
    fun isRooted(): Boolean {
        // Either signal alone counts as rooted: a build tagged test-keys, or any listed path
        // existing.
        val tags = Build.TAGS
        if (tags != null && tags.contains("test-keys")) {
            return true
        }
        for (path in suBinaryPaths) {
            if (File(path).exists()) {
                return true
            }
        }
        return false
    }

    /**
     * 获取当前进程的内存信息
     */
    @JvmStatic
    fun getProcessMemoryInfo(context: Context): Debug.MemoryInfo? {
        val application = context.applicationContext
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // One pid is passed in, so the result has at most one entry; firstOrNull gives null rather
        // than throwing when it is empty.
        val mems = am.getProcessMemoryInfo(intArrayOf(Process.myPid()))
        return mems.firstOrNull()
    }

    /**
     * 获取设备内存状态信息
     */
    @JvmStatic
    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()

        val application = context.applicationContext
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(info)
        return info
    }

    /**
     * 获取存储信息
     */
    @JvmStatic
    fun getRomStatFs(): StatFs {
        return StatFs(Environment.getDataDirectory().path)
    }

    /**
     * 获取SD卡信息
     */
    @JvmStatic
    fun getSDStatFs(): StatFs? {
        if (isExternalStorageAvailable().not()) {
            return null
        }
        return StatFs(Environment.getExternalStorageDirectory().path)
    }

    /**
     * 获取文件所在分区的信息
     */
    @JvmStatic
    fun getFileStatFs(file: File): StatFs? {
        // Null comes back when storage is not mounted or when the file does not exist, so StatFs
        // is only ever built on an existing path.
        if (isStorageStateAvailable(file).not()) {
            return null
        }

        return if (file.exists()) {
            StatFs(file.absolutePath)
        } else {
            null
        }
    }

    /**
     * 判断外部存储是否可用
     * */
    @JvmStatic
    internal fun isExternalStorageAvailable(): Boolean {
        return runCatching {
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }.getOrElse {
            it.printStackTrace()
            false
        }
    }

    internal fun isStorageStateAvailable(file: File): Boolean {
        // Because runCatching is inline, return true leaves the whole function. Below Lollipop, or
        // when the file's volume is not mounted, the primary storage state decides, and any
        // exception gives false.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Environment.getExternalStorageState(file) == Environment.MEDIA_MOUNTED) {
                    return true
                }
            }
            isExternalStorageAvailable()
        }.getOrNull() ?: false
    }

    @JvmStatic
    fun getProcessName(pid: Int, bufferSize: Int = 256): String? {
        var stream: FileInputStream? = null
        try {
            stream = FileInputStream("/proc/$pid/cmdline")
            val buffer = ByteArray(bufferSize)
            var count = 0
            var byte = stream.read()
            // cmdline separates arguments with zero bytes, so the loop keeps only the name. It
            // stops at a zero byte, at end of stream (-1) or after bufferSize bytes, and a longer
            // name is cut to 256 bytes by default. An empty file leaves count at 0, which gives
            // null.
            while (byte > 0 && count < buffer.size) {
                buffer[count++] = byte.toByte()
                byte = stream.read()
            }
            return if (count <= 0) {
                null
            } else {
                String(buffer, 0, count, Charsets.UTF_8)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private val suBinaryPaths = arrayOf(
        "/su",
        "/su/bin/su",
        "/sbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
        "/system/xbin/su",
        "/system/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/system/bin/cufsdosck",
        "/system/xbin/cufsdosck",
        "/system/bin/cufsmgr",
        "/system/xbin/cufsmgr",
        "/system/bin/cufaevdd",
        "/system/xbin/cufaevdd",
        "/system/bin/conbb",
        "/system/xbin/conbb"
    )

}
