/*
 * Routes remote-key releases to launcher actions. handle first tries a digit-key shortcut, then
 * server-configured key events, and returns true when one of them consumed the key. A digit key
 * launches the package stored in the direct-startup cache for its slot. A configured key either
 * starts an app through AppStartup or runs the quick-cleanup URI action. Only ACTION_UP events
 * trigger an action; any other action returns false.
 */
package com.cytavel.launcher.global

import android.content.Context
import android.view.KeyEvent

import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.data.GlobalData
import com.cytavel.launcher.global.router.UriResolver
import com.cytavel.launcher.network.module.ServerKeyEventApiModel
import com.cytavel.launcher.task.AppManager
import com.cytavel.lib.core.app.AnonyContext

object GlobalKeyInterceptor {
    fun handle(context: Context, ev: KeyEvent): Boolean {
        // A digit whose slot has a cached package is consumed here, so a server entry for the same
        // key code only fires when that slot is empty.
        if (handleNumberKeyDirect(ev)) return true
        if (handleServerKeyConfig(context, ev)) return true
        return false
    }

    private fun handleServerKeyConfig(context: Context, ev: KeyEvent): Boolean {

        if (ev.action != KeyEvent.ACTION_UP) return false

        val keyConfigList = GlobalData.getConfig()?.codeEvents

        if (keyConfigList.isNullOrEmpty()) return false

        // Configured codes are matched as decimal strings of the Android key code, so KEYCODE_0
        // must be configured as "7".
        val keyCode = ev.keyCode.toString()
        keyConfigList.find {
            it.code == keyCode
        }?.let {
            return invokeServerKey(context, it)
        }
        return false
    }

    private fun handleNumberKeyDirect(ev: KeyEvent): Boolean {
        if (ev.action != KeyEvent.ACTION_UP) return false
        when (ev.keyCode) {
            KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4,
            KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8,
            KeyEvent.KEYCODE_9 -> {
                // Digit keys 1..9 map to slots 1..9, digit 0 maps to slot 10
                val keyCode = (ev.keyCode - 7).let {
                    // KEYCODE_0..KEYCODE_9 are 7..16, so KEYCODE_3 (10) gives slot 3.
                    if (it == 0) 10 else it
                }
                val pck = GlobalData.directStartupCache().getString(keyCode.toString(), null)
                // An empty slot returns false so the key falls through to the server
                // configuration.
                if (pck.isNullOrEmpty()) return false
                AppManager.openApp(pkgName = pck, from = "应用直启")
                return true
            }
            else -> return false
        }
    }

    private fun invokeServerKey(context: Context, it: ServerKeyEventApiModel): Boolean {
        // Type 1 needs non-null info. Type 2 tracks the event only when the resolver reports
        // success. Any other type leaves the key unconsumed.
        when (it.type) {
            1 -> {
                if (it.info == null) return false
                return AppStartup.start(data = it.info, from = "内置按键")
            }
            2 -> {
                val result = UriResolver(AnonyContext.new(context), UriResolver.newAction("system", "cleanup_quick"))
                if (result) {
                    TeaTrack.trackNewAppEvent("quick_clean", mutableMapOf("from" to "遥控按键"))
                }
                return result
            }
            else -> return false
        }
    }
}
