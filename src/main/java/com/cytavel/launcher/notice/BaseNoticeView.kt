/*
 * Base for notice views that take NoticeData. Every constructor makes the view focusable,
 * including in touch mode, and requests focus. onKeyDown then reports every key press as handled.
 */
package com.cytavel.launcher.notice

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.ui.window.IView1

abstract class BaseNoticeView : FrameLayout, IView1<NoticeData> {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The two shorter constructors chain here, so every subclass instance asks for focus as soon
     * as it is built.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks each key-down as handled, so the default key handling never runs
        // while this view has focus.
        return true
    }
}
