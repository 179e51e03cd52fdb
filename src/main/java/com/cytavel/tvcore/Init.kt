/*
 * Holds the process-wide DI container and initialises the core library. initTvCore must run before
 * DI is read, or the lateinit access throws.
 */
package com.cytavel.tvcore

import android.app.Application
import android.content.pm.ApplicationInfo
import com.cytavel.DI
import com.cytavel.lib.core.app.initDroidCore

lateinit var DI: DI

@JvmName("requireDI") fun getDI(): DI = DI

fun initTvCore(
    app: Application,
    di: DI,
    debug: Boolean = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
) {
    initDroidCore(app, debug)
    DI = di
}
