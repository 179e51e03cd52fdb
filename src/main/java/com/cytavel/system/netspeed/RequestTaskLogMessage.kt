package com.cytavel.system.netspeed

/**
 * Being a () -> String, it can be passed straight to task.log like the other log objects.
 */
internal object RequestTaskLogMessage : () -> String {
    private const val RequestReadTask           = "startRxTest --> 开始读取任务"

    override operator fun invoke(): String = RequestReadTask
}
