package com.cytavel.system.netspeed

import kotlin.time.Duration

/**
 * Duration renders with its own units, so 1.5 seconds prints as "1.5s".
 */
private class TxPauseLog(
    private val time: Duration
) : () -> String {
    override fun invoke(): String = "startTxTest --> 暂停测速任务 消耗时间$time"
}
