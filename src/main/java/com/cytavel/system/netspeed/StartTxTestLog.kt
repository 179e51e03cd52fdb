package com.cytavel.system.netspeed

/**
 * A () -> String like the other log objects, so task.log can take it directly.
 */
internal object StartTxTestLog : () -> String {

    private const val Message   =  "startTxTest -->"

    override operator fun invoke(): String = Message
}
