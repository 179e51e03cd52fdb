/*
 * Object exposing openAppByAction with a context, an action and a source label that has a default
 * value.
 */
package com.cytavel.launcher.anyalytics

import android.content.Context

object Tracker {

    fun openAppByAction(
            context: Context,
            action: String,
            from: String = "全局隐式命令"
    ) {
    }


}
