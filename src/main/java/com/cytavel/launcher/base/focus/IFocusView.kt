/*
 * Focus frame overlay operations: set the drawable and margins, show or hide, and jump or animate
 * to a view.
 */
package com.cytavel.launcher.base.focus

import android.graphics.drawable.Drawable
import android.view.View

/**
 * 焦点边框动画操作接口
 */
interface IFocusView {
    fun setFocus(view: View)
    fun startFocusAnim(view: View)
    fun setDrawableFocus(drawable: Drawable?, left: Int, top: Int, right: Int, bottom: Int)
    fun show()
    fun hide()
}
