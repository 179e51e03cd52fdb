package com.cytavel.launcher.ui.window

/**
 * Like IView1, but the data type is chosen per call and the callback may be null.
 */
interface IView2 {
    fun <T> setData(data: T, callback: IFloatCallback?)

    /**
     * clean
     */
    fun destroy() {}
}
