package com.cytavel.system.netspeed

import kotlin.time.Duration

/**
 * Holds the measured wait so the message can include it.
 */
internal class RxTestAfterAwaitLog(private val waitTime: Duration) : () -> String {
    override fun invoke() = "startRxTest --> time-- after await $waitTime"
}
