package com.cytavel.launcher.home

import android.view.KeyEvent

/**
 * Two hooks let a fragment see key events before or after the base page.
 */
interface HomeFragmentInteraction {
    /**
     * 先分发事件给对应的 Frame
     * 返回true拦截事件
     * 返回false不拦截，继续分给基础页面
     */
    fun dispatchKeyEventBeforeSuper(event: KeyEvent): Boolean

    /**
     * 先分发事件给基础页面
     * 返回true拦截事件
     * 返回false不拦截，继续分给对应的 Frame
     */
    fun dispatchKeyEventAfterSuper(event: KeyEvent): Boolean
}
