package com.cytavel.system.netspeed

internal class RxSpeedTestEnd(
    private val callback: NetSpeedTask.Callback,
    private val task:     NetSpeedTask,
    private val mbps:     Double,
) {
    suspend operator fun invoke() {
        // The listener gets the final rate before the completion log is written.
        callback.onRxSpeedTestEnd( mbps )
        task.log( RxTestDoneLog )

    }
}
