package com.cytavel.system.netspeed

/**
 * Fixed message supplier handed to task.log for the read test.
 */
internal object RxTestElapseFirstLog : () -> String {
    override fun invoke() = "startRxTest --> elapseRx Fist"
}
