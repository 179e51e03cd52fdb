package com.cytavel.system.netspeed

/**
 * Same update as reportTxSpeedUpdate, plus one log line marking the first update.
 */
private fun reportFirstTxSpeedUpdate(callback: NetSpeedTask.Callback, task: NetSpeedTask) {
    // elapseTxOnce runs once per report, so each call counts one Tx update.
    callback.onTxSpeedUpdate(task.netSpeedBean.elapseTxOnce())
    task.log(FirstTxSpeedUpdateLog)
}
