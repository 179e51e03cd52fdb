package com.cytavel.system.netspeed

/**
 * Only forwards the start event; no log is written for the Tx start.
 */
private fun notifyTxSpeedTestStart(callback: NetSpeedTask.Callback) {
    callback.onTxSpeedTestStart()
}
