package com.cytavel.system.netspeed

/**
 * Logged just before the read test starts awaiting.
 */
internal object RxTestBeforeAwaitLog : () -> String {
    override fun invoke() = "startRxTest --> time-- before await"
}
