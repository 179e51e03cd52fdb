package com.cytavel.launcher.ui.window

/**
 * Lets a floating view report that it was shown or hidden.
 */
interface IFloatCallback {
    fun onShow()
    fun onHide()
}
