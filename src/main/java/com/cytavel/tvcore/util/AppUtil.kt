package com.cytavel.tvcore.util

import android.content.Context
import android.content.Intent

object AppUtil {

    /**
     * Starts the package's TV launch activity, else its launcher activity, in a new task, with
     * the launcher's channel as the "channel" extra. False when there is none or it fails to start.
     */
    fun openApp(context: Context, pkgName: String, channel: String?): Boolean {
        val pm = context.packageManager
        val intent = pm.getLeanbackLaunchIntentForPackage(pkgName)
            ?: pm.getLaunchIntentForPackage(pkgName)
            ?: return false
        intent.putExtra("channel", channel)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun openMyself(context: Context): Boolean = openApp(context, context.packageName, null)
}
