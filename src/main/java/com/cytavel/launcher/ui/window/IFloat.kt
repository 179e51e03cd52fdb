/*
 * Floating-window contract: setView supplies view and placement before show or hide.
 */
package com.cytavel.launcher.ui.window

import android.view.View

interface IFloat {
    fun setView(view: View, width: Int, height: Int, gravity: Int, xOffset: Int, yOffset: Int)
    fun show(useFocus: Boolean)
    fun hide()
}
