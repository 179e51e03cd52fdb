package com.cytavel.system.netspeed

internal class RxSpeedUpdate(
    private val callback: NetSpeedTask.Callback,
    private val task:     NetSpeedTask,
) {

    suspend operator fun invoke() {
        // Reports the rate measured since the previous elapseRxOnce call; no log, as this runs
        // each UI interval.
        callback.onRxSpeedUpdate( task.netSpeedBean.elapseRxOnce() )
    }

}
