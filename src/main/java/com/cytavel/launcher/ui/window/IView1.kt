package com.cytavel.launcher.ui.window

import android.view.KeyEvent

/**
 * A floating view bound to data of type T, with optional key handling and cleanup.
 */
interface IView1<T> {

    fun setData(data: T, callback: IFloatCallback)

    /**
     * 消息分发
     */
    fun dispatchGlobalKeyEvent(event: KeyEvent): Boolean {
        // By default the key event is left unconsumed.
        return false
    }
    /**
     * clean
     */
    fun destroy() {}
}
