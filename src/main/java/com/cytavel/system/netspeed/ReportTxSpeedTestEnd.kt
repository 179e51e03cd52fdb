package com.cytavel.system.netspeed

private fun reportTxSpeedTestEnd(callback: NetSpeedTask.Callback, task: NetSpeedTask, mbps: Double) {
    // The callback runs before the log, so a throwing callback skips the end log.
    callback.onTxSpeedTestEnd(mbps)
    task.log(TxSpeedTestEndLog)
}
