/*
 * Entry point that stores the debug flag and initializes the shared ApplicationManagerImpl exposed
 * as AppManager.
 */
@file:JvmName("ApplicationManagerKt")

package com.cytavel.lib.core.app

import android.app.Application
import android.content.pm.ApplicationInfo
import com.cytavel.lib.core.app.internal.ApplicationManagerImpl

var debuggable = false

val AppManager: ApplicationManager = ApplicationManagerImpl

/**
 * By default, debug is true only when the manifest's FLAG_DEBUGGABLE bit is set.
 */
@Synchronized
fun initDroidCore(app: Application, debug: Boolean = app.applicationInfo
        .flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
    debuggable = debug
    ApplicationManagerImpl.init(app)
}
