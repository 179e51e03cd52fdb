/*
 * Describes a named feature switch that is enabled only when its status equals OPEN, so the
 * default status 0 counts as disabled.
 */
package com.cytavel.launcher.network.module

data class FuncConfig constructor(
    var name: String? = "",
    var key: String? = "",
    var status: Int = 0,
) {
    fun isEnable(): Boolean {
        return status == OPEN
    }

    companion object {
        /**
         * CLOSE and OPEN are the status codes that isEnable compares against.
         */
        const val CLOSE = 2
        const val OPEN = 1

        // 忽略模式
        const val UISTYLE_IGNORE = 0

        // 常见模式
        const val UISTYLE_NORMAL = 1

        // 简洁模式
        const val UISTYLE_SIMPLE = 2
    }
}
