package com.cytavel.system.netspeed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal suspend fun CoroutineScope.doWriteTaskLoop(task: NetSpeedTask) {
    task.log(DoWriteTaskStartLog)
    // One 2 MiB (2,097,152-byte) payload and request body are built once and reused by every
    // upload request.
    val uploadSpeedByte = ByteArray(1024 * 1024 * 2)
    val uploadRequestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", "uploadSpeed.file", RequestBody.create(MediaType.parse("multipart/form-data"), uploadSpeedByte))
        .build()
    // Only launches uploads and never waits for them; stops on scope cancellation or when the
    // failure cutoff clears txRequestEnable.
    while (isActive && task.txRequestEnable) {
        if (task.txRequestTaskSize >= task.maxPoolSize) {
            // 任务池已满，等待空位
            delay(10)
            continue
        }
        // Slot is taken before launch so the next pass sees it, and released in finally even on
        // failure.
        task.txRequestTaskSize++
        launch {
            task.log(DoWriteRequestLaunchLog)
            task.txRequestCount++
            val currentCount = task.txRequestCount
            try {
                task.log(DoWriteRequestBeginLog(currentCount))
                task.writePack(uploadRequestBody)
                task.log {
                    "doWriteTask -->第${currentCount}次写入任务执行完成 " +
                        "总任务数=${task.txRequestCount} " +
                        "失败数=${task.txFailCount}"
                }
            } catch (throwable: Throwable) {
                // Cancellation is not counted as a failure.
                if (isActive && throwable !is CancellationException) {
                    task.txFailCount++
                    task.log {
                        "doWriteTask --> 第${currentCount}次执行写入任务失败 " +
                            "总任务数=${task.txRequestCount} " +
                            "失败数=${task.txFailCount}"
                    }
                    if (task.txFailCount > 10) {
                        // 超过最大失败次数,直接关闭任务
                        if (task.txRequestCount - task.txFailCount < 4) {
                            // Reports every request as failed.
                            task.txFailCount = task.txRequestCount
                            task.log { "doWriteTask --> 失败次数过多，终止任务 ,txRequestCount=${task.txRequestCount}" }
                            task.txRequestEnable = false
                        }
                    }
                }
                throwable.printStackTrace()
            } finally {
                task.txRequestTaskSize--
            }
        }
    }
    task.log { "doWriteTask --> 任务执行完毕 总任务数=${task.txRequestCount} 失败数=${task.txFailCount}" }
}

internal object DoWriteTaskStartLog : () -> String {
    override fun invoke() = "doWriteTask --> startRxTask"
}

internal object DoWriteRequestLaunchLog : () -> String {
    override fun invoke() = "doWriteTask --> launch"
}

/**
 * Receives the request's sequence number at the call site.
 */
internal class DoWriteRequestBeginLog(private val duration: Int) : () -> String {
    override fun invoke() = "doWriteTask --> -------------------doWriteRequestBegin${duration}"
}
