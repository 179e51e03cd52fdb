/*
 * Listener for Home key and recent-apps key presses reported by HomeReceiver.
 */
package com.cytavel.tvcore.home

interface IHomeCallBack {

    fun homeKey()

    fun homeRecentApp()

}
