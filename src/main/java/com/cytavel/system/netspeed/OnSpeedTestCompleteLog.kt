package com.cytavel.system.netspeed

/**
 * Logged on the main dispatcher right before onSpeedTestComplete.
 */
internal object OnSpeedTestCompleteLog : () -> String {
    override fun invoke() = "onSpeedTestComplete"
}
