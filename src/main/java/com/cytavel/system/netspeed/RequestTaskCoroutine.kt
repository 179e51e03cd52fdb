package com.cytavel.system.netspeed

internal class RequestTaskCoroutine(
    private val task:     NetSpeedTask,
) {

    suspend operator fun invoke() {
        try {
            task.log( RequestTaskLogMessage )
            task.doReadTask()
        }
        catch ( e: Throwable ) {
            // Any failure, including cancellation by the test coroutine, clears this flag and ends
            // the update loop early.
            task.rxRequestEnable = false
        }
    }
}
