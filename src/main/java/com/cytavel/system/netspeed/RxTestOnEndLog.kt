package com.cytavel.system.netspeed

/**
 * Fixed log text naming the onRxSpeedTestEnd notification.
 */
internal object RxTestOnEndLog : () -> String {
    override fun invoke() = "startRxTest --> onRxSpeedTestEnd"
}
