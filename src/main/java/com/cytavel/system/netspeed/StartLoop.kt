package com.cytavel.system.netspeed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets every counter and flag, then runs the read phase before the write phase.
 */
internal suspend fun startLoop(task: NetSpeedTask) {
    task.rxRequestCount = 0
    task.rxFailCount = 0
    task.txRequestCount = 0
    task.txFailCount = 0
    task.rxRequestEnable = true
    task.txRequestEnable = true
    task.rxRequestTaskSize = 0
    task.txRequestTaskSize = 0
    // A null or empty URL skips that phase.
    if (!task.readUrl.isNullOrEmpty()) {
        task.startRxTest()

    }

    if (!task.writeUrl.isNullOrEmpty()) {
        task.startTxTest()
    }
    // With no callback the results are not delivered.
    val callback = task.callback ?: return
    withContext(Dispatchers.Main) {
        task.log(OnSpeedTestCompleteLog)
        callback.onSpeedTestComplete(
            task.netSpeedBean.rxEndMbs,
            task.netSpeedBean.txEndMbs,
            task.rxRequestCount,
            task.rxFailCount,
            task.txRequestCount,
            task.txFailCount
        )

    }
}
