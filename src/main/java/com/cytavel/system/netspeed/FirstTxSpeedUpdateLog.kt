package com.cytavel.system.netspeed

/**
 * Log message as a function object; the text is built only when invoke runs.
 */
internal object FirstTxSpeedUpdateLog : () -> String {
    override fun invoke(): String = "startTxTest --> onTxSpeedUpdate first"
}
