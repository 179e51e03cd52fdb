/*
 * Measures download and then upload throughput against two URLs using OkHttp and coroutines.
 * start() resets the shared counters, then runs startRxTest and startTxTest in turn. Each phase
 * launches a request loop (doReadTask or doWriteTask) in scope that keeps up to maxPoolSize
 * blocking calls going. Meanwhile the phase coroutine waits detectionTime, then polls netSpeedBean
 * for a rate every UI interval until the phase window ends. Ending a phase cancels its loop and
 * reports the final rate, with every callback switched to Dispatchers.Main. Counters, pool sizes
 * and enable flags are plain fields read and written by the phase coroutine and all request
 * coroutines.
 */
package com.cytavel.system.netspeed

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.TimeSource
import kotlin.time.measureTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * @param rxTestSeconds:接收数据测试时长
 * @param rxUiInterval:接收数据测试UI刷新间隔
 * @param txTestSeconds:发送数据测试时长
 * @param txUiInterval:发送数据测试UI刷新间隔
 * @param detectionTime:测试数据统计间隔时间
 *
 * Every callback runs on the main thread.
 * */
class NetSpeedTask(
    internal val rxTestSeconds: Int = 8,
    internal val rxUiInterval: Long = 66, //接收数据UI刷新间隔
    internal val txTestSeconds: Int = 10,
    internal val txUiInterval: Long = 66, //发送数据UI刷新间隔
    internal val detectionTime: Long = 2000,
    internal val readUrl: String, //测试接收数据的地址
    internal val writeUrl: String, //测试发送数据的地址
    private var callback: Callback? = null
) {
    /**
     * Each request count is incremented when a request is launched, before it finishes, so it
     * includes calls still in flight. The fail counters count only non-cancellation errors caught
     * while the request's coroutine is still active.
     */
    private var rxRequestCount = 0
    private var rxFailCount = 0
    private var txRequestCount = 0
    private var txFailCount = 0
    /**
     * Rate bookkeeping shared by both phases: the record, elapse and end calls of the phase loops,
     * and the public elapse methods, all go to this one instance.
     */
    private val netSpeedBean = GlobalNetSpeed(
        scale = 1f
    )

    /**
     * Cap on concurrent requests per phase. The task-size fields count launched requests and drop
     * again in each request's finally block.
     */
    private val maxPoolSize = 4
    private var rxRequestTaskSize = 0
    private var txRequestTaskSize = 0

    /**
     * Each phase's UI loop and request loop run only while its flag is true. The loop wrappers
     * clear the flag when their loop throws, cancellation included, and doWriteTask also clears
     * txRequestEnable after too many failures.
     */
    private var rxRequestEnable = true
    private var txRequestEnable = true

    /**
     * The read and write timeouts reuse the phase lengths in seconds, so with the defaults a
     * single read stalls at most 8 s and a single write at most 10 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(rxTestSeconds.toLong(), TimeUnit.SECONDS)
        .writeTimeout(txTestSeconds.toLong(), TimeUnit.SECONDS)
        .build()

    /**
     * Request loops and read requests are launched here rather than in the caller's coroutine;
     * release() cancels it.
     */
    private val scope = NetSpeedTaskScope()

    init {
        Log.d("NetSpeed", "readUrl:$readUrl writeUrl:$writeUrl")
    }

    /**
     * Resets every counter and flag, then runs the read phase before the write phase. An empty
     * URL skips its phase, so start() returns even when neither address is set.
     */
    suspend fun start() {
        withContext(Dispatchers.Default) {
            rxRequestCount = 0
            rxFailCount = 0
            txRequestCount = 0
            txFailCount = 0
            rxRequestEnable = true
            txRequestEnable = true
            rxRequestTaskSize = 0
            txRequestTaskSize = 0
            if (readUrl.isNotEmpty()) {
                startRxTest()
            }
            if (writeUrl.isNotEmpty()) {
                startTxTest()
            }
            // The callback is captured once here, so the final report still goes to this instance
            // even if release() clears the field during the switch to Main.
            val callback = callback ?: return@withContext
            withContext(Dispatchers.Main) {
                log { "onSpeedTestComplete" }
                // The end rates are read from netSpeedBean here, not taken from the values that
                // endRxTest and endTxTest returned.
                callback.onSpeedTestComplete(
                    netSpeedBean.rxEndMbs,
                    netSpeedBean.txEndMbs,
                    rxRequestCount,
                    rxFailCount,
                    txRequestCount,
                    txFailCount
                )
            }
        }
    }

    /**
     * Reads a rate from the same netSpeedBean that the phase loops poll.
     */
    fun elapseRxOnce(): Double {
        return netSpeedBean.elapseRxOnce()
    }

    fun elapseTxOnce(): Double {
        return netSpeedBean.elapseTxOnce()
    }

    /**
     * Clearing the callback stops later UI reports. Cancelling scope stops the request loops and
     * any request coroutines launched into it.
     */
    fun release() {
        callback = null
        scope.cancel()
    }

    private fun log(msgCreator: () -> String) {
        Log.d("NetSpeed", msgCreator.invoke())
    }

    //region 测试接收数据
    private suspend fun startRxTest() = coroutineScope {
        try {
            log { "startRxTest -->" }

            // Phase length in ms. With the default 8 s this is 8000 ms, measured from time below,
            // so the 2000 ms detection delay falls inside it. That leaves about 6000 ms of
            // updates, roughly 90 at 66 ms each.
            val testWindow = 1000L * rxTestSeconds
            // the read task runs in the task's own scope, not in this coroutine
            val requestJob = scope.launch {
                try {
                    log { "startRxTest --> 开始读取任务" }
                    doReadTask()
                } catch (e: Throwable) {
                    rxRequestEnable = false
                }
            }

            // Ties the loop to this phase: requestJob is not a child of this coroutine, so this
            // handler cancels it when the phase completes or is cancelled.
            coroutineContext[Job]?.invokeOnCompletion { requestJob.cancel() }
            log { "startRxTest --> tartRxTest" }

            // Starts the measurement before the start callback and the detection delay.
            netSpeedBean.recordRxTest()
            val time = System.currentTimeMillis()
            callback?.let {
                withContext(Dispatchers.Main) { it.onRxSpeedTestStart() }
            }
            delay(detectionTime)

            callback?.let {
                withContext(Dispatchers.Main) {
                    it.onRxSpeedUpdate(netSpeedBean.elapseRxOnce())
                    log { "startRxTest --> elapseRx Fist" }
                }
            }

            // Ends early if the phase is cancelled or if the read loop has thrown and cleared
            // rxRequestEnable.
            while (isActive && rxRequestEnable && System.currentTimeMillis() - time < testWindow) {
                delay(rxUiInterval)
                callback?.let {
                    // No log, as this runs each UI interval.
                    withContext(Dispatchers.Main) { it.onRxSpeedUpdate(netSpeedBean.elapseRxOnce()) }
                }
            }

            // The final rate is taken before the request loop is cancelled.
            val mbps = netSpeedBean.endRxTest()
            log { "startRxTest --> time-- before await" }

            // cancel() only requests cancellation and returns at once, so elapsed times just that
            // call. Reads were launched into scope rather than under requestJob, so requests
            // already started run until their blocking execute() returns.
            val elapsed = TimeSource.Monotonic.measureTime { requestJob.cancel() }
            log { "startRxTest --> time-- after await $elapsed" }

            val callback = callback ?: return@coroutineScope
            withContext(Dispatchers.Main) {
                callback.onRxSpeedTestEnd(mbps)
                log { "startRxTest --> onRxSpeedTestEnd" }
            }
        } catch (e: Throwable) {
            // Failures are printed and not rethrown, so start() goes on to the write phase.
            e.printStackTrace()
        }
    }

    private suspend fun doReadTask() {
        supervisorScope {
            log {
                "doReadTask --> 准备开始"
            }
            // Built once and reused for every read request.
            val request = Request.Builder()
                .url(readUrl)
                .get()
                .build()

            while (isActive && rxRequestEnable) {
                // Pool full: check again every 10 ms until a request's finally block frees a slot.
                if (rxRequestTaskSize >= maxPoolSize) {
                    delay(10)
                    continue
                }
                // The slot is taken before launching, so the next pass of the loop already sees it
                // as used.
                rxRequestTaskSize++
                scope.launch {
                    log {
                        "startRxTest --> launch"
                    }

                    // This request's ordinal, kept for its log lines.
                    val count = ++rxRequestCount

                    try {
                        log {
                            "startRxTest --> 第${count}次执行读取任务 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
                        }
                        // A blocking call, and the response body is closed as soon as execute()
                        // returns.
                        client.newCall(request)
                            .execute()
                            .body()?.close()
                        log {
                            "startRxTest --> 第${count}次执行读取任务完成 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        // Cancellations, and errors caught once the coroutine is no longer active,
                        // are not counted as failures.
                        if (isActive && e !is CancellationException) {
                            rxFailCount++
                        }
                        log {
                            "startRxTest --> 第${count}次执行读取任务失败 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
                        }
                    } finally {
                        // Always frees the slot, so the loop can launch another request.
                        rxRequestTaskSize--
                    }
                }
            }
            log {
                "doReadTask --> 任务完成 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
            }
        }
    }
//endregion

    //region 测试发送数据
    private suspend fun startTxTest() = coroutineScope {
        try {

            log { "startTxTest -->" }

            // 测试时长（毫秒）
            val requestInterval: Long = 1000L * txTestSeconds

            // 启动发送请求协程
            val requestJob: Job = scope.launch {
                try {
                    log { "startTxTest --> 开始写入任务" }
                    doWriteTask()
                } catch (e: Throwable) {
                    // any failure of the write task stops further Tx requests
                    txRequestEnable = false
                }
            }

            // Same tie-up as the read phase: ending this phase cancels the write loop running in
            // scope.
            coroutineContext[Job]?.invokeOnCompletion { requestJob.cancel() }
            // 记录
            netSpeedBean.recordTxTest()

            // 记录任务开始时间，用于判断何时终止任务
            val startRequestTime = System.currentTimeMillis()

            //1.开始测试时回调UI
            callback?.let { withContext(Dispatchers.Main) { it.onTxSpeedTestStart() } }
            // 等待检测时间结束
            delay(detectionTime)

            //2.检测时间结束后回调UI
            callback?.let {
                withContext(Dispatchers.Main) {
                    it.onTxSpeedUpdate(netSpeedBean.elapseTxOnce())
                    log { "startTxTest --> onTxSpeedUpdate first" }
                }
            }
            // 测试期间按txUiInterval间隔刷新UI
            while (isActive && txRequestEnable && System.currentTimeMillis() - startRequestTime < requestInterval) {
                //3.定时回调UI
                delay(txUiInterval)
                callback?.let { withContext(Dispatchers.Main) { it.onTxSpeedUpdate(netSpeedBean.elapseTxOnce()) } }
            }

            log { "startTxTest --> 测速时间已到" }

            //4.任务结束后回调UI，传入测试结果
            val endRate = netSpeedBean.endTxTest()
            // cancel() returns at once. Uploads are children of doWriteTask's supervisorScope, so
            // they are cancelled with requestJob, but that does not interrupt a blocking
            // execute().
            val cost = TimeSource.Monotonic.measureTime { requestJob.cancel() }
            log { "startTxTest --> 暂停测速任务 消耗时间$cost" }

            // 任务正常结束
            callback?.let {
                withContext(Dispatchers.Main) {
                    it.onTxSpeedTestEnd(endRate)
                    log { "startTxTest --> onTxSpeedTestEnd" }
                }
            }

        } catch (t: Throwable) {
            // Printed and not rethrown, so start() still reports completion.
            t.printStackTrace()
        }
    }

    /**
     * Uploads use this supervisorScope's launch, unlike reads, so they are children of the write
     * loop and one failing upload does not cancel its siblings.
     */
    private suspend fun doWriteTask() = supervisorScope {
        log { "doWriteTask --> startRxTask" }
        // One 2 MiB (2,097,152-byte) zero-filled payload, wrapped once in a multipart form part
        // named file that every upload reuses.
        val uploadSpeedByte = ByteArray(1024 * 1024 * 2)
        val uploadRequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "uploadSpeed.file", RequestBody.create(MediaType.parse("multipart/form-data"), uploadSpeedByte))
            .build()
        while (isActive && txRequestEnable) {
            if (txRequestTaskSize >= maxPoolSize) {
                // 任务池已满，等待空位
                delay(10)
                continue
            }
            txRequestTaskSize++
            launch {
                log { "doWriteTask --> launch" }
                // Counted at launch, so txRequestCount includes uploads still in flight.
                txRequestCount++
                val currentCount = txRequestCount
                try {
                    log { "doWriteTask --> -------------------doWriteRequestBegin${currentCount}" }
                    writePack(uploadRequestBody)
                    log {
                        "doWriteTask -->第${currentCount}次写入任务执行完成 " +
                            "总任务数=${txRequestCount} " +
                            "失败数=${txFailCount}"
                    }
                } catch (throwable: Throwable) {
                    if (isActive && throwable !is CancellationException) {
                        txFailCount++
                        log {
                            "doWriteTask --> 第${currentCount}次执行写入任务失败 " +
                                "总任务数=${txRequestCount} " +
                                "失败数=${txFailCount}"
                        }
                        // Give-up rule: more than 10 failures and fewer than 4 requests that have
                        // not failed (successes plus in-flight). For example, 13 requests with 11
                        // failures gives 2 < 4, so failures become 13 and the loop stops. With 15
                        // requests and 11 failures the difference is 4, so the loop continues.
                        if (txFailCount > 10) {
                            // 超过最大失败次数,直接关闭任务
                            if (txRequestCount - txFailCount < 4) {
                                txFailCount = txRequestCount
                                log { "doWriteTask --> 失败次数过多，终止任务 ,txRequestCount=${txRequestCount}" }
                                txRequestEnable = false
                            }
                        }
                    }
                    throwable.printStackTrace()
                } finally {
                    // Frees the slot whether the upload succeeded, failed or was cancelled.
                    txRequestTaskSize--
                }
            }
        }
        log { "doWriteTask --> 任务执行完毕 总任务数=${txRequestCount} 失败数=${txFailCount}" }
    }

    /**
     * Builds a new POST to writeUrl on each call and blocks until the response arrives, then
     * closes the response without reading its body.
     */
    private fun writePack(requestBody: RequestBody) {
        val post = Request.Builder()
            .url(writeUrl)
            .post(requestBody)
            .build()
        client.newCall(post)
            .execute()
            .close()
    }
//endregion

    interface Callback {
        /**
         * The read-phase methods fire in order start, updates, end, the write-phase methods
         * likewise, and onSpeedTestComplete once after both, all on Dispatchers.Main. A phase
         * whose URL is empty fires none of its methods.
         */
        fun onRxSpeedTestStart()
        fun onRxSpeedUpdate(mbps: Double)
        fun onRxSpeedTestEnd(mbps: Double)
        fun onTxSpeedTestStart()
        fun onTxSpeedUpdate(mbps: Double)
        fun onTxSpeedTestEnd(mbps: Double)
        /**
         * Receives the end rates and the request and failure counts of both phases.
         */
        fun onSpeedTestComplete(
            rxMpbs: Double,
            txMpbs: Double,
            rxCount: Int,
            rxFailCount: Int,
            txCount: Int,
            txFailCount: Int
        )
    }
}
