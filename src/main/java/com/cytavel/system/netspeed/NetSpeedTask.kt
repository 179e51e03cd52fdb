package com.cytavel.system.netspeed

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * @param rxTestSeconds:接收数据测试时长
 * @param rxUiInterval:接收数据测试UI刷新间隔
 * @param txTestSeconds:发送数据测试时长
 * @param txUiInterval:发送数据测试UI刷新间隔
 * @param detectionTime:测试数据统计间隔时间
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
    private var rxRequestCount = 0
    private var rxFailCount = 0
    private var txRequestCount = 0
    private var txFailCount = 0
    private val netSpeedBean = GlobalNetSpeed(
        elapseSecond = 1f
    )

    private val maxPoolSize = 4
    private var rxRequestTaskSize = 0
    private var txRequestTaskSize = 0

    private var rxRequestEnable = true
    private var txRequestEnable = true

    /**
     * Read and write timeouts reuse the test lengths: 8 s for reads and 10 s for writes by
     * default.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(rxTestSeconds.toLong(), TimeUnit.SECONDS)
        .writeTimeout(txTestSeconds.toLong(), TimeUnit.SECONDS)
        .build()

    /**
     * Every request coroutine is launched here, so release() can cancel them all at once.
     */
    private val scope = NetSpeedTaskScope()

    init {
        Log.d("NetSpeed", "readUrl:$readUrl writeUrl:$writeUrl")
    }

    suspend fun start() {
        withContext(Dispatchers.Default) {
            // Both tests run at the same time and each counts down once; the calling Default
            // thread blocks here until both are done, so onSpeedTestComplete fires only after both
            // end callbacks.
            val countDown = CountDownLatch(2)
            callback?.onRxSpeedTestStart()
            scope.launch {
                startRxTest()
                countDown.countDown()
                // Fires when the receive test ends, although the send test was launched alongside
                // it and may already be running.
                callback?.onTxSpeedTestStart()
            }
            scope.launch {
                startTxTest()
                countDown.countDown()
            }
            countDown.await()
            callback?.onSpeedTestComplete(
                netSpeedBean.rxMbps(),
                netSpeedBean.txMbps(),
                rxRequestCount,
                rxFailCount,
                txRequestCount,
                txFailCount
            )
        }
    }

    fun elapseRxOnce(): Double {
        return netSpeedBean.elapseRxOnce()
    }

    fun elapseTxOnce(): Double {
        return netSpeedBean.elapseTxOnce()
    }

    fun release() {
        // The callback is cleared before cancelling, so coroutines still unwinding report nothing.
        callback = null
        scope.cancel()
    }

    private fun log(msgCreator: () -> String) {
        Log.d("NetSpeed", msgCreator.invoke())
    }

    //region 测试接收数据
    private suspend fun startRxTest() {
        coroutineScope {
            // Only the receive test waits detectionTime (2000 ms by default) before it starts. The
            // send test starts at once.
            delay(detectionTime)

            //开始测试所用
            val testScope = launch {
                (0..rxTestSeconds).forEach { x ->
                    if (x == 0 && !isActive) return@launch
                    //避免频繁刷新屏幕 0.066=(1/15)
                    delay(rxUiInterval)
                    // The range 0..rxTestSeconds is inclusive, so with defaults this runs 9 times,
                    // 66 ms apart, about 594 ms in all.
                    netSpeedBean.elapse()
                    callback?.onRxSpeedUpdate(netSpeedBean.rxMbps())
                }
            }

            val readTask = launch { doReadTask() }
            testScope.join()
            // The dispatch loop exits on its next check; requests already launched keep running.
            rxRequestEnable = false
            // Request coroutines live in scope, not in readTask, so cancelling readTask would not
            // stop them. This poll waits for every in-flight download to finish before measuring.
            do {
                delay(10)
            } while (rxRequestTaskSize != 0)
            readTask.cancelAndJoin()

            netSpeedBean.measure()

            callback?.onRxSpeedTestEnd(netSpeedBean.rxMbps())
        }
    }
//endregion

    //region 测试发送数据
    private suspend fun startTxTest() {
        coroutineScope {
            //开始测试所用
            val testScope = launch {
                (0..txTestSeconds).forEach { x ->
                    if (x == 0 && !isActive) return@launch
                    //避免频繁刷新屏幕 0.066=(1/15)
                    delay(txUiInterval)
                    netSpeedBean.elapseTx()
                    callback?.onTxSpeedUpdate(netSpeedBean.txMbps())
                }
            }

            val writeTask = launch { doWriteTask() }
            testScope.join()
            txRequestEnable = false
            // Same drain as the receive test: uploads run in scope and outlive writeTask.
            do {
                delay(10)
            } while (txRequestTaskSize != 0)
            writeTask.cancelAndJoin()

            netSpeedBean.measureTx()

            callback?.onTxSpeedTestEnd(netSpeedBean.txMbps())
        }
    }

    private suspend fun doReadTask() {
        supervisorScope {
            log {
                "doReadTask --> 准备开始"
            }
            val request = Request.Builder()
                .url(readUrl)
                .get()
                .build()

            while (isActive && rxRequestEnable) {
                // Keeps at most maxPoolSize (4) requests in flight, polling every 10 ms for a free
                // slot.
                if (rxRequestTaskSize >= maxPoolSize) {
                    delay(10)
                    continue
                }
                // The slot is taken before launch so the next loop pass already sees it. The
                // finally block frees it on success, failure or cancellation.
                rxRequestTaskSize++
                scope.launch {
                    log {
                        "startRxTest --> launch"
                    }

                    val count = ++rxRequestCount

                    try {
                        log {
                            "startRxTest --> 第${count}次执行读取任务 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
                        }
                        // Closing the body hands the connection back to the client.
                        client.newCall(request)
                            .execute()
                            .body?.close()
                        log {
                            "startRxTest --> 第${count}次执行读取任务完成 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        // Cancellation, for example from release(), does not count as a failed
                        // request.
                        if (isActive && e !is CancellationException) {
                            rxFailCount++
                        }
                        log {
                            "startRxTest --> 第${count}次执行读取任务失败 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
                        }
                    } finally {
                        rxRequestTaskSize--
                    }
                }
            }
            log {
                "doReadTask --> 任务完成 总任务数=${rxRequestCount} 失败数=${rxFailCount}"
            }
        }
    }

    private suspend fun doWriteTask() {
        supervisorScope {
            log {
                "doWriteTask --> 准备开始"
            }
            // 约1MB的随机数字文本作为上传数据
            val pack = buildString(1024 * 1024 + 1) {
                var i = 0
                // i runs from 1 to 1048576, so the text has 1048576 one-digit chars, 1 MiB as
                // UTF-8. It is built once and reused for every upload.
                while (++i < 1024 * 1024 + 1) {
                    append(Random.nextInt(0, 9).toString())
                }
            }
            val requestBody = pack.toRequestBody(
                "text/plain".toMediaTypeOrNull()
            )
            while (isActive && txRequestEnable) {
                if (txRequestTaskSize >= maxPoolSize) {
                    delay(10)
                    continue
                }
                txRequestTaskSize++
                scope.launch {
                    log {
                        "doWriteTask --> launch"
                    }
                    val count = ++txRequestCount

                    try {
                        log {
                            "doWriteTask --> 第${count}次执行写入任务"
                        }
                        writePack(requestBody)
                        log {
                            "doWriteTask --> 第${count}次执行写入任务完成 总任务数=${txRequestCount} 失败数=${txFailCount}"
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        if (isActive && e !is CancellationException) {
                            txFailCount++
                        }
                        log {
                            "doWriteTask --> 第${count}次执行写入任务失败 总任务数=${txRequestCount} 失败数=${txFailCount}"
                        }
                    } finally {
                        txRequestTaskSize--
                    }
                }
            }
            log {
                "doWriteTask --> 任务完成 总任务数=${txRequestCount} 失败数=${txFailCount}"
            }
        }
    }

    private fun writePack(requestBody: RequestBody) {
        val post = Request.Builder()
            .url(writeUrl)
            .post(requestBody)
            .build()
        client.newCall(post)
            .execute()
    }
//endregion

    interface Callback {
        fun onRxSpeedTestStart()
        fun onRxSpeedUpdate(mbps: Double)
        fun onRxSpeedTestEnd(mbps: Double)
        fun onTxSpeedTestStart()
        fun onTxSpeedUpdate(mbps: Double)
        fun onTxSpeedTestEnd(mbps: Double)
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
