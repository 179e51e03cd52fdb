package com.cytavel.system.netspeed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

/**
 * @suppress
 */
@OptIn(ExperimentalTime::class)
internal suspend fun CoroutineScope.runTxTest(task: NetSpeedTask) {
    // Every Throwable, including coroutine cancellation, stops here and is only printed, so no end
    // callback follows a failure.
    try {

        task.log { "startTxTest start" }

        // 测试时长（毫秒）
        val requestInterval: Long = 1000L * task.txTestSeconds

        // 启动发送请求协程
        val requestJob: Job = task.scope.launch { requestTxTask(task) }

        // 记录
        task.netSpeedBean.recordTxTest()

        // 记录任务开始时间，用于判断何时终止任务
        val startRequestTime = System.currentTimeMillis()

        //1.开始测试时回调UI
        task.callback?.let { withContext(Dispatchers.Main) { it.startCallback() } }
        // 等待检测时间结束
        delay(task.detectionTime)

        //2.检测时间结束后回调UI
        task.callback?.let { withContext(Dispatchers.Main) { it.detectCallback() } }
        // 测试期间按txUiInterval间隔刷新UI
        while (isActive && task.txRequestEnable && System.currentTimeMillis() - startRequestTime < requestInterval) {
            //3.定时回调UI
            delay(task.txUiInterval)
            // Updates come only after a full txUiInterval delay. The last one can land up to one
            // interval after requestInterval, which is counted from before detectionTime.
            task.callback?.let { withContext(Dispatchers.Main) { it.updateCallback() } }
        }

        task.log { "startTxTest end" }

        //4.任务结束后回调UI，传入测试结果
        val endRate = task.netSpeedBean.endTxTest()
        // cancel() does not wait for requestJob to finish, so this timing covers only the cancel
        // request.
        val mark = TimeSource.Monotonic.markNow()
        requestJob.cancel()
        val cost = mark.elapsedNow()
        task.log { "cancel requestJob cost: $cost" }

        // 任务正常结束
        task.callback?.let { withContext(Dispatchers.Main) { it.endCallbackTx(endRate) } }

    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
