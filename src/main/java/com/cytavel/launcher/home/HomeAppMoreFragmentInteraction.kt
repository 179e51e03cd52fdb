/*
 * Adds key-up handling to the shared home key-dispatch contract.
 */
package com.cytavel.launcher.home

import android.view.KeyEvent

interface HomeAppMoreFragmentInteraction : HomeFragmentInteraction {

    /**
     * 键盘事件的分发
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
}
