package com.cytavel.system.netspeed

private object TxSpeedTestTimeUpLog : () -> String {
    override fun invoke(): String = "startTxTest --> 测速时间已到"
}
