package com.cytavel.system.netspeed

/**
 * Failures are swallowed here; callers only see them through txRequestEnable.
 */
private suspend fun requestTxTask(task: NetSpeedTask) {
    try {
        // Inside the try, so a failing log call also disables further Tx requests.
        task.log(RequestTaskStartLog)
        task.doWriteTask()
    } catch (e: Throwable) {
        // any failure of the write task stops further Tx requests
        task.txRequestEnable = false
    }
}
