package com.cytavel.launcher.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import com.cytavel.launcher.BuildConfig

object CrackUtil {

    /**
     * True when the installed app is not the build it claims to be: another package name, a
     * debuggable flag that the build does not set, or a hooking framework loaded in the process.
     */
    fun isCracked(context: Context): Boolean {
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return context.packageName != BuildConfig.APPLICATION_ID ||
                debuggable != BuildConfig.DEBUG ||
                runCatching { Class.forName("de.robv.android.xposed.XposedBridge") }.isSuccess
    }
}
