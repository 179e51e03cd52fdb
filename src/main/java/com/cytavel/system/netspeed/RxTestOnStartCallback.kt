package com.cytavel.system.netspeed

/**
 * Notifies the callback that the read test has started.
 */
internal suspend fun rxTestOnStartCallback(callback: NetSpeedTask.Callback) {
    callback.onRxSpeedTestStart()
}
