/*
 * Contract for app-wide state: an activity stack, foreground and debug flags, app restart, and
 * listeners for foreground/background changes.
 */
package com.cytavel.lib.core.app

interface ApplicationManager {

    val activityStack: ActivityStack

    /**
     * 获得应用是否处于前台显示的变量
     */
    val isForeground: Boolean

    var isDebuggable: Boolean

    /**
     * 重启APP
     */
    fun restartApp()

    fun registerAppStateChangedListener(listener: OnAppStateChangedListener)

    fun unregisterAppStateChangedListener(listener: OnAppStateChangedListener)

    /**
     * A single listener receives both directions of the change.
     */
    interface OnAppStateChangedListener {

        fun onAppBecameForeground()

        fun onAppBecameBackground()
    }

}
