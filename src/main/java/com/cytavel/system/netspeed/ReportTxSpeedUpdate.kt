package com.cytavel.system.netspeed

private fun reportTxSpeedUpdate(callback: NetSpeedTask.Callback, task: NetSpeedTask) {
    callback.onTxSpeedUpdate(task.netSpeedBean.elapseTxOnce())
}
