/*
 * A ViewPager that changes page only when driven from code. Its pages are drawn through a
 * VerticalScrollPageTransformer, and the overrides below turn off its built-in swipe and key
 * paging.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import com.cytavel.lib.viewpager.VerticalScrollPageTransformer

class CustomViewPager @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null
) : ViewPager(ctx, attrs) {

    init {
        setPageTransformer(true, VerticalScrollPageTransformer())
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    /**
     * Returning false here and in onTouchEvent leaves touches to the child pages and never starts
     * a drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
