/*
 * Extends the home key-dispatch contract with back handling and USB status refresh.
 */
package com.cytavel.launcher.home

interface HomeMainFragmentInteraction : HomeFragmentInteraction {
    fun onBackPressed(): Boolean
    /**
     * 更新主页USB是否存在
     */
    fun refreshUsbStatus(isAdded: Boolean)
}
