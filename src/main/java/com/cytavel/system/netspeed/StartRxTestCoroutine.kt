package com.cytavel.system.netspeed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.time.measureTime

@OptIn(ExperimentalTime::class)
internal class StartRxTestCoroutine(
    private val task:     NetSpeedTask,
) {

    /**
     * As a CoroutineScope extension, isActive below reflects the caller's scope.
     */
    suspend operator fun CoroutineScope.invoke() {
        try {
            task.log( RxTestStartedLog )

            // Compared against elapsed milliseconds, so rxTestSeconds = 10 gives a 10000 ms test
            // window.
            val bytesToRead             = 1000L * task.rxTestSeconds
            // the read task runs in the task's own scope, not in this coroutine
            val requestJob              = task.scope.launch { RequestTaskCoroutine( task ).invoke() }

            task.log( RxTestRequestedLog )

            task.netSpeedBean.recordRxTest()
            val time                    = System.currentTimeMillis()
            task.callback?.let {
                withContext( Dispatchers.Main ) { RxStartNotice( it ).invoke() }
            }
            // The first update comes only after detectionTime, not at once.
            delay( task.detectionTime )

            task.callback?.let {
                withContext( Dispatchers.Main ){ RxSpeedUpdateAndLog( it, task ).invoke() }
            }

            // Stops on cancellation, on a failed read task, or when the window has elapsed.
            while ( isActive && task.rxRequestEnable && System.currentTimeMillis() -time < bytesToRead ) {
                delay( task.rxUiInterval )
                task.callback?.let {
                    withContext( Dispatchers.Main ){ RxSpeedUpdate( it, task ).invoke() }
                }
            }

            val mbps                    = task.netSpeedBean.endRxTest()
            task.log( RxEndLog )

            // This times only the cancel request; it does not wait for the read job to finish.
            val elapsed                 = TimeSource.Monotonic.measureTime { requestJob.cancel() }
            task.log( RxElapsedLog( elapsed ) )

            // With no callback, the test still ends and the read job is cancelled, but nothing is
            // reported.
            val callback                = task.callback ?: return
            withContext( Dispatchers.Main ) { RxSpeedTestEnd( callback, task, mbps ).invoke() }
        }
        catch ( e: Throwable ) {
            // Any failure, cancellation included, is printed and swallowed, so the end callback is
            // skipped.
            e.printStackTrace()
        }
    }
}
