/*
 * Installs a process-wide uncaught exception handler that writes a text crash report to logcat
 * and, optionally, to a per-day file before passing the exception on to whichever handler was
 * installed before it. install must run first, because it sets the output directory, the space and
 * age limits, the context and the app info that the report reads, and it sets mEnable. On a crash,
 * uncaughtException checks under mLock whether the thread was already seen, then builds the report
 * with generateCrashContent, and saveToFile prunes old files and checks free space before writing.
 * All state lives in the singleton and is shared by every thread that crashes.
 */
package com.cytavel.tvcore.exception

import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

object CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Set by install and used for the RAM and process memory lines of the report.
     */
    private var mApplicationContext: Context? = null
    /**
     * Whatever default handler existed before install, and in the finally block it receives every
     * crash that was reported for the first time.
     */
    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Set only when the earlier handler's class name is the Android runtime's internal handler,
     * and used for repeat crashes from the same thread name.
     */
    private var mSysDefaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Read and written only while holding mLock.
     */
    private var mUncaughtThreadName: String? = null
    /**
     * Stays false until install has finished, so a crash seen before then gets no report and is
     * only forwarded.
     */
    private var mEnable: Boolean = false
    private val mLock = Any()
    private lateinit var monitorInfoBean: MonitorInfoBean

    /**
     * If this stays empty, uncaughtException skips writing a file.
     */
    private var dirPath: String = ""
    private var saveToFile: Boolean = true

    const val PARENT_DIR_NAME = "ucs"
    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    private const val M: Long = 1024 * 1024
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms in a day.
     */
    const val DAYS: Long = 24 * 60 * 60 * 1000

    const val CHILD_CRASH_DIR_NAME = "crash"

    const val NOTE_MAX_DAY = 7

    const val CRASH_MAX_DAY = 7

    const val NOTE_MIN_SD_SIZE = 50 * M

    const val CRASH_MIN_SD_SIZE = 5 * M

    /**
     * install overwrites this with its own default of NOTE_MIN_SD_SIZE, which is 50 * 1048576 =
     * 52428800 bytes.
     */
    private var minSdSize = CRASH_MIN_SD_SIZE

    /**
     * The maximum age of a crash file in ms, where 7 days gives 604800000.
     */
    private var maxDayMsec = NOTE_MAX_DAY * DAYS

    /**
     * maxDay times DAYS is computed as Long, so it does not overflow in Int. When the default
     * handler already has this object's class name the call returns early, which keeps the handler
     * from being chained to itself and calling itself again.
     */
    @Synchronized
    fun install(
        context: Context, saveToFile: Boolean, fileDirPath: String = getPreferredCacheDir(context).absolutePath,
        minSdSize: Long = NOTE_MIN_SD_SIZE, maxDay: Int = NOTE_MAX_DAY
    ) {
        Log.e("xp_Log", "logpath: $fileDirPath")
        val _mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        if (_mDefaultHandler != null) {
            var _mDefaultHandlerName = _mDefaultHandler.javaClass.name
            if (this.javaClass.name == _mDefaultHandlerName) {
                Log.d("OkNote", "the type of default uncaught handler is same with current,ignore install.")
                return
            }
        }

        dirPath = fileDirPath
        this.saveToFile = saveToFile
        this.minSdSize = minSdSize
        this.maxDayMsec = maxDay * DAYS
        mApplicationContext = context
        monitorInfoBean = MonitorInfoBean(context)
        mEnable = true

        if (_mDefaultHandler != null) {
            // For any other earlier handler only mDefaultHandler is replaced, and
            // mSysDefaultHandler keeps its old value.
            if ("com.android.internal.os.RuntimeInit\$UncaughtHandler" == _mDefaultHandler.javaClass.name) {
                Log.d("OkNote", "backup system java handler: $_mDefaultHandler")
                mDefaultHandler = _mDefaultHandler
                mSysDefaultHandler = _mDefaultHandler
            } else {
                Log.d("OkNote", "backup java handler: $_mDefaultHandler")
                mDefaultHandler = _mDefaultHandler
            }
        }
        Log.d("OkNote", "registered java monitor: $this")
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    // Returns true when the same thread has already reported an uncaught exception.
    private fun hasHandled(t: Thread): Boolean {
        synchronized(mLock) {
            // Only the most recent thread name is kept, so crashes from threads A, B, A each count
            // as new. Threads are matched by name, so two different threads with the same name
            // count as a repeat.
            if (mUncaughtThreadName == null || t.name != mUncaughtThreadName) {
                mUncaughtThreadName = t.name
                return false
            }
        }
        return true
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        synchronized(mLock) {
            Log.e(
                "OkNote",
                "Java Crash Happen cause by ${t.name}(${t.id})"
            )
            // hasHandled takes mLock again, which works because JVM monitors are reentrant. On a
            // repeat no report is made, and control goes straight to the system handler or the
            // process is killed.
            if (hasHandled(t)) {
                Log.d("OkNote", "this class has handled this exception")
                if (mSysDefaultHandler == null) {
                    Log.e("OkNote", "current process die")
                    Process.killProcess(Process.myPid())
                    exitProcess(1)
                } else {
                    Log.d("OkNote", "call system handler")
                    mSysDefaultHandler!!.uncaughtException(t, e)
                }
                return
            }
        }
        // The report is built outside the lock, and any failure while building or writing it is
        // caught, so forwarding in finally still happens.
        try {
            if (mEnable) {
                val now = System.currentTimeMillis()
                val log = generateCrashContent(t, e, now)
                Log.e("OkNote", log)
                if (saveToFile && dirPath.isNotEmpty()) {
                    Log.i("OkNote", "write crash content to local file")
                    val file = saveToFile(log, now)
                    if (file != null) {
                        Log.i("OkNote", "crash content write to file success, path = ${file.absolutePath}")
                    }
                }
            } else {
                Log.w("OkNote", "Java crash handler is disable. Just return.")
            }
        } catch (ex: Throwable) {
            Log.e("OkNote", "handle uncaught exception error.", ex)
        } finally {
            // Forwarding always runs. With neither handler set the process is killed, and
            // exitProcess follows killProcess.
            if (mDefaultHandler != null) {
                Log.e("OkNote", "sys default last handle start!")
                mDefaultHandler!!.uncaughtException(t, e)
                Log.e("OkNote", "sys default last handle end!")
            } else {
                if (mSysDefaultHandler == null) {
                    Log.e("OkNote", "crashhandler last handle start!\n kill current process")
                    Process.killProcess(Process.myPid())
                    exitProcess(1)
                } else {
                    Log.e("OkNote", "system handle start!")
                    mSysDefaultHandler!!.uncaughtException(t, e)
                    Log.e("OkNote", "system handle end!")
                }
            }
        }
    }

    /**
     * Gives <dirPath>/crash, and JvmStatic lets Java callers reach it as a static method.
     */
    @JvmStatic
    fun getCrashDir(): File {
        val childDir = CHILD_CRASH_DIR_NAME
        return File(dirPath, childDir)
    }

    private fun generateFileName(timeMsec: Long): String {
        return try {
            // Formatting and then parsing only the date gives local midnight of the crash day, so
            // every crash on one day goes to the same file, named "<date>_<midnight msec>".
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val dateStr = sdf.format(Date(timeMsec))
            val date = sdf.parse(dateStr)
            "${dateStr}_${date!!.time}"
        } catch (ex: Throwable) {
            Log.e("OkNote", "time msec generate file name error.", ex)
            "${timeMsec}_-"
        }
    }

    // File names have the form "<date>_<day start msec>"; the second part is compared to expireTime.
    internal fun isExpiredByFileName(name: String, expireTime: Long): Boolean {
        return try {
            name.split("_").run {
                // The date part uses hyphens, so a name made here splits into exactly two parts.
                // The fallback name "<msec>_-" fails toLong, so the check returns false and that
                // file is never pruned.
                size == 2 && get(1).toLong() <= expireTime
            }
        } catch (ex: Throwable) {
            Log.e("OkNote", "occur err when check file expiration by file name.", ex)
            false
        }
    }

    private fun saveToFile(content: String, timeMsec: Long): File? {
        val parentDir = getCrashDir()
        // Pruning runs before the directory is created, and deleteExpireFile returns at once when
        // the directory is missing.
        deleteExpireFile(parentDir, timeMsec)
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        // If no StatFs is returned, the free-space check is skipped and the write goes ahead.
        val fileStatFs = DeviceUtil.getFileStatFs(parentDir)
        if (fileStatFs != null) {
            val availableSize = StatFsCompat.getAvailableBytes(fileStatFs)
            if (availableSize < minSdSize) {
                Log.e(
                    "OkNote",
                    "****** write crash content to file error: no enough space(available space is smaller than the min sd size config) ******"
                )
                return null
            }
        }
        val file = File(parentDir, generateFileName(timeMsec))
        // A report for a day that already has a file is appended to it. Each report carries its
        // own header and footer lines, so the reports in one file stay apart.
        if (file.exists()) {
            file.appendText(content)
        } else {
            file.createNewFile()
            file.writeText(content)
        }
        return file
    }

    private fun deleteExpireFile(dir: File, timeMsec: Long) {
        try {
            if (!dir.exists() || !dir.isDirectory) {
                return
            }
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val dateStr = sdf.format(Date(timeMsec))
            val date = sdf.parse(dateStr)
            // With maxDay 7, expireTime is midnight today minus 604800000. A file made exactly
            // seven days before today has a second part equal to expireTime, so the <= test marks
            // it as expired.
            val expireTime = date!!.time - maxDayMsec
            val expireFileList = dir.listFiles { _, name ->
                isExpiredByFileName(name, expireTime).also {
                    Log.v(
                        "OkNote",
                        "check file:" + name + "  " + if (it) " (EXPIRED)" else " (NOT EXPIRED)"
                    )
                }
            }
            // listFiles can return null on an I/O error, and the safe call then skips deleting. A
            // matching directory is removed with all its contents.
            expireFileList?.forEach {
                try {
                    if (it.isFile) {
                        it.delete()
                    } else {
                        it.deleteRecursively()
                    }
                    Log.v("OkNote", "delete expired file success: ${it.name}")
                } catch (ex: Throwable) {
                    Log.e("OkNote", "delete expired crash file (path =${it.absolutePath}) error", ex)
                }
            }
        } catch (ex: Throwable) {
            Log.e("OkNote", "delete expired crash file error", ex)
        }
    }

    private fun generateCrashContent(t: Thread, e: Throwable, timeMsec: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        return StringBuilder().apply {
            append("#++++++++++Record By OkNote(CrashHandler)++++++++++#")
            appendLine()
            append("# PKG NAME: ${monitorInfoBean.packageName}")
            appendLine()
            append("# APP VER: ${monitorInfoBean.versionName}(${monitorInfoBean.versionCode})")
            appendLine()
            append("# FIST INSTALL TIME: ${sdf.format(Date(monitorInfoBean.firstInstallTime))}")
            appendLine()
            append("# LAST UPDATE TIME: ${sdf.format(Date(monitorInfoBean.lastUpdateTime))}")
            appendLine()
            append("# LAUNCH TIME: ${monitorInfoBean.launchTime}(${sdf.format(Date(monitorInfoBean.launchTime))})")
            appendLine()
            append("# CRASH TIME: ${timeMsec}(${sdf.format(Date(timeMsec))})")
            appendLine()
            val pid = android.os.Process.myPid()
            val processName = DeviceUtil.getProcessName(pid)
            append("# CRASH PROCESS: $processName")
            appendLine()
            append("# CRASH THREAD: ${t.name}")
            appendLine()
            append("# CRASH DEVICE: ${monitorInfoBean.deviceName} ${if (monitorInfoBean.isRooted) "ROOTED" else "UNROOT"}")
            appendLine()
            // This is reached only when mEnable is true, and install sets the context before it
            // sets mEnable.
            val info = DeviceUtil.getMemoryInfo(mApplicationContext!!)
            val dDir = Environment.getDataDirectory()
            val dStatfs = StatFs(dDir.path)
            val sdStatfs: StatFs? = DeviceUtil.getSDStatFs()
            append("# RUNTIME AVAIL RAM:${info.availMem}${if (info.lowMemory) "isLowMemory" else ""} ROM:${
                StatFsCompat.getAvailableBytes(dStatfs)
            } SD:${StatFsCompat.getAvailableBytes(sdStatfs)}")
            appendLine()
            append("# RUNTIME TOTAL RAM:${info.totalMem} ROM:${StatFsCompat.getTotalBytes(dStatfs)} SD:${StatFsCompat.getTotalBytes(sdStatfs)}")
            appendLine()
            val memoryInfo = DeviceUtil.getProcessMemoryInfo(mApplicationContext!!)
            // The process memory line is left out when no info is available.
            if (memoryInfo != null) {
                append("# PROCESS MEMORY TOTALPSS:${memoryInfo.totalPss} DALVKPSS:${memoryInfo.dalvikPss} NATIVEPSS:${memoryInfo.nativePss} OTHERPSS:${memoryInfo.otherPss}")
                appendLine()
            }
            append("# ALL BUILD FIELDS:")
            appendLine()
            DeviceUtil.getAllBuildField().forEach {
                append(it.key)
                append(": ")
                append(it.value)
                appendLine()
            }
            append("# CRASH STACK: ")
            appendLine()
            append(Log.getStackTraceString(e))
            appendLine()
            append("#++++++++++++++++++++++++++++++++++++++++++#")
            appendLine()
        }.toString()
    }
}

/**
 * Appends a single line feed character, 0x0A, whatever the platform line separator is.
 */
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
 * Uses the app's external files directory "ucs" when external storage is available and that
 * directory is non-null, and otherwise uses "ucs" under the internal files directory. This is
 * install's default fileDirPath.
 */
fun getPreferredCacheDir(context: Context): File {
    return if (DeviceUtil.isExternalStorageAvailable()) {
        context.applicationContext.getExternalFilesDir("ucs") ?: File(context.filesDir, "ucs")
    } else {
        File(context.filesDir, "ucs")
    }
}
