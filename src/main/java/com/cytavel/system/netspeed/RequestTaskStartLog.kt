package com.cytavel.system.netspeed

internal object RequestTaskStartLog : () -> String {
    override fun invoke(): String = "startTxTest --> 开始写入任务"
}
