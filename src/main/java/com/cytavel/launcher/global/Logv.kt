/*
 * Logging helpers at five levels forward messages to XLog. Each one builds its message from a
 * lambda only after Logger.isLoggable accepts the level, so filtered calls cost no string
 * building. A non-blank tag is prefixed to the message as "tag: message". The throwable overload
 * of loge also passes the exception to XLog.
 */
@file:JvmName("GlobalsKt")
@file:JvmMultifileClass

package com.cytavel.launcher.global

import android.util.Log
import com.elvishew.xlog.XLog
import com.cytavel.log.Logger

fun logv(tag: String, lazyMessage: () -> String) {
    if (Logger.isLoggable(Log.VERBOSE)) {
        var msg = lazyMessage()
        // Blank tags add no prefix: tag "Home" with message "ready" logs "Home: ready", while tag
        // " " logs just "ready".
        if (tag.isNotBlank()) {
            msg = "$tag: $msg"
        }
        XLog.log(Log.VERBOSE, msg)
    }
}

fun logd(tag: String, lazyMessage: () -> String) {
    if (Logger.isLoggable(Log.DEBUG)) {
        var msg = lazyMessage()
        if (tag.isNotBlank()) {
            msg = "$tag: $msg"
        }
        XLog.log(Log.DEBUG, msg)
    }
}

fun logw(tag: String, lazyMessage: () -> String) {
    if (Logger.isLoggable(Log.WARN)) {
        var msg = lazyMessage()
        if (tag.isNotBlank()) {
            msg = "$tag: $msg"
        }
        XLog.log(Log.WARN, msg)
    }
}

fun logi(tag: String, lazyMessage: () -> String) {
    if (Logger.isLoggable(Log.INFO)) {
        var msg = lazyMessage()
        if (tag.isNotBlank()) {
            msg = "$tag: $msg"
        }
        XLog.log(Log.INFO, msg)
    }
}

fun loge(tag: String, lazyMessage: () -> String) {
    if (Logger.isLoggable(Log.ERROR)) {
        var msg = lazyMessage()
        if (tag.isNotBlank()) {
            msg = "$tag: $msg"
        }
        XLog.log(Log.ERROR, msg)
    }
}

/**
 * Same level check and tag prefix as the plain loge, but the throwable goes to XLog with the
 * message so its stack trace is logged too.
 */
fun loge(tag: String, throwable: Throwable, lazyMessage: () -> String) {
    if (Logger.isLoggable(Log.ERROR)) {
        var msg = lazyMessage()
        if (tag.isNotBlank()) {
            msg = "$tag: $msg"
        }
        XLog.log(Log.ERROR, msg, throwable)
    }
}
