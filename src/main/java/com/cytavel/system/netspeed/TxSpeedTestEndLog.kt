package com.cytavel.system.netspeed

internal object TxSpeedTestEndLog : () -> String {
    override fun invoke(): String = "startTxTest --> onTxSpeedTestEnd"
}
