package com.cytavel.system.netspeed

internal class RxSpeedUpdateAndLog(
    private val callback: NetSpeedTask.Callback,
    private val task:     NetSpeedTask,
) {

    suspend operator fun invoke() {
        // Same as RxSpeedUpdate but also logs; used once for the first reading after the detection
        // delay.
        callback.onRxSpeedUpdate( task.netSpeedBean.elapseRxOnce() )
        task.log( RxSpeedUpdateLog )
    }
}
