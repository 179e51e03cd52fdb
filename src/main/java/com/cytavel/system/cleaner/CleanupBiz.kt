/*
 * Frees memory held by running processes and reports how many bytes became available. doQuickClean
 * launches the work in the caller's scope, doClean scans and then cleans on a background
 * dispatcher, and doQuickClean compares available memory before and after the clean. Positive
 * gains are added to a running total kept in shared preferences. doQuickCleanSync turns the
 * callback result into a suspend return value.
 */
package com.cytavel.system.cleaner

import android.app.ActivityManager
import android.content.Context
import com.cytavel.system.toStorageSizeFormatSafely
import com.cytavel.tvcore.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object CleanupBiz {

    /**
     * Milliseconds that doQuickClean waits at minimum before reporting, but only when
     * useMinAnimDuration is true.
     */
    const val MIN_ANIM_DURATION: Long = 3650L

    var whiteList: List<String> = emptyList()
    var blackList: List<String> = emptyList()

    interface QuickCleanCallback {
        fun onCleanSuccess(cleanSize: Long)
        fun onCleanFailed(e: Throwable)
    }

    private const val PREF_NAME = "global_prefs"
    private const val TOTAL_CLEANUP_SIZE = "total_cleanup_size"

    fun getTotalCleanSize(context: Context): Long {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(TOTAL_CLEANUP_SIZE, 0L)
    }

    /**
     * Zero and negative increments are ignored, so the stored total never goes down.
     */
    fun increaseCleanSize(context: Context, increment: Long) {
        if (increment > 0L) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val current = prefs.getLong(TOTAL_CLEANUP_SIZE, 0L)
            val editor = prefs.edit()
            editor.putLong(TOTAL_CLEANUP_SIZE, current + increment)
            editor.apply() // 使用 apply 异步写入
        }
    }

    /**
     * Sizes below 1 MiB (1,048,576 bytes) get a fixed message. Larger sizes are formatted and
     * placed between two strings, so 5,242,880 bytes reads as the formatted 5 MiB with text on
     * both sides.
     */
    fun getFriendlyCleanMessage(context: Context, cleanSize: Long): String {
        val msg = if (cleanSize < 1024 * 1024) {
            context.resources.getString(R.string.toast_clean_show1)
        } else {
            val msg1 = context.resources.getString(R.string.toast_clean_show2)
            val msg2 = context.resources.getString(R.string.toast_clean_show3)
            msg1 + " " + cleanSize.toStorageSizeFormatSafely() + " " + msg2
        }
        return msg
    }


    suspend fun doQuickCleanSync(
        context: Context,
        scope: CoroutineScope,
        useMinAnimDuration: Boolean
    ): Long {
        // The work runs in the given scope, not in this coroutine. Cancelling the caller only
        // stops the wait; the clean keeps running.
        return suspendCancellableCoroutine<Long> { continuation ->
            CleanupBiz.doQuickClean(
                context,
                scope,
                useMinAnimDuration,
                callback = object : CleanupBiz.QuickCleanCallback {
                    override fun onCleanSuccess(cleanSize: Long) {
                        continuation.resume(cleanSize)
                    }

                    override fun onCleanFailed(e: Throwable) {
                        continuation.resumeWithException(e)
                    }
                })
        }
    }


    /**
     * 快速清理运行进程占用的内存，结果通过 callback 回调
     * @param context Context
     * @param scope CoroutineScope
     * @param useMinAnimDuration 是否至少等待 MIN_ANIM_DURATION 再回调
     * @param callback QuickCleanCallback
     */
    fun doQuickClean(
        context: Context,
        scope: CoroutineScope,
        useMinAnimDuration: Boolean,
        callback: QuickCleanCallback
    ) {
        scope.launch {
            try {
                // coroutineScope turns a failure in either async child into an exception here, so
                // the catch below reports it through onCleanFailed. Because the catch takes every
                // Throwable, cancelling the scope is also reported as a failure.
                coroutineScope {
                val minDurationTask: Deferred<Unit>? = if (!useMinAnimDuration) {
                    null
                } else {
                    async {
                        delay(MIN_ANIM_DURATION)
                    }
                }

                val doCleanTask = async {
                    doClean(context = context)
                }

                // Both tasks run at the same time, so the report comes after whichever takes
                // longer. A 1 s clean with the minimum enabled reports after about 3.65 s.
                minDurationTask?.await()
                val (beforCleanAvailableMemory, cleanPoints) = doCleanTask.await()

                val activityManager =
                    context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val afterCleanAvailableMemory =
                    MemoryCleaner.getAvailMemorySize(activityManager)
                // The gain can be zero or negative if other processes took memory in the meantime.
                // Only a positive gain is added to the total, but the raw value is still passed to
                // the callback. For example, 800 MB before and 950 MB after gives 150 MB.
                val cleanSize = afterCleanAvailableMemory - beforCleanAvailableMemory
                if (cleanSize > 0) increaseCleanSize(context, cleanSize)
                callback.onCleanSuccess(cleanSize)
                }
            } catch (e: Throwable) {
                callback.onCleanFailed(e)
            }
        }
    }

    /**
     * 扫描并清理运行进程
     * @param context Context
     * @return 清理前的可用内存大小与清理点列表
     */
    private suspend fun doClean(context: Context): Pair<Long, List<CleanPoint>> {
        val cleanPoints =
            listOf(
                CleanPoint(
                    name = "运行进程",
                    // The white list applies here, the black list does not.
                    cleaner = MemoryCleaner.create(context, blackList = emptyList()),
                    callback = object : CleanPoint.OnCleanStatusChangeListener {
                    },
                )
            )
        // Available memory is read after the scan and before the clean, so the difference measured
        // by the caller covers only the clean step. The returned list is the one built above.
        return withContext(Dispatchers.Default) {
            cleanPoints.forEach {
                it.doScan()
            }
            val activityManager =
                context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val beforeCleanAvailableMemory =
                MemoryCleaner.getAvailMemorySize(activityManager)
            cleanPoints.forEach {
                it.doClean()
            }
            Pair(beforeCleanAvailableMemory, cleanPoints)
        }
    }
}
