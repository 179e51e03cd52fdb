/*
 * Inline helpers that run a block while catching any Throwable, plus Android logging under a
 * default tag. The three try functions differ only in how they log a failure. Each returns the
 * Throwable, or null on success, and onCatch or onSuccess then branch on that value, as in
 * x.tryCatch { ... }.onCatch { ... }.
 */
package com.cytavel.tvcore.exception

import android.util.Log

internal inline fun <T> T.trySilent(action: (T) -> Unit): Throwable? {
    return kotlin.runCatching {
        action(this)
        null
    }.getOrElse {
        Log.w("Lib", "trySilent: $it", it)
        it
    }
}

internal inline fun <T> T.tryCatch(action: (T) -> Unit): Throwable? {
    return kotlin.runCatching {
        action(this)
        null
    }.getOrElse {
        it.printStackTrace()
        it
    }
}

internal inline fun <T> T.tryUi(action: (T) -> Unit): Throwable? {
    return kotlin.runCatching {
        action(this)
        null
    }.getOrElse {
        it.printStackTrace()
        it
    }
}

/**
 * act when [this] is not null
 *
 * <p>
 * no op when null
 */
internal inline fun <T> Throwable?.onCatch(block: (Throwable) -> T): T? {
    if (this == null) return null
    return block(this)
}

/**
 * act when [this] is null
 * <p>
 * no op when not null
 */
internal inline fun <T> Throwable?.onSuccess(block: () -> T): T? {
    // A null receiver means the earlier block succeeded, so block runs; otherwise the result is
    // null.
    this ?: return block()
    return null
}

/**
 * The message lambda runs on every call, whatever the log level.
 */
internal inline fun ilogv(tag: String = "OkNote", creator: () -> String) {
    Log.v(tag, creator())
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun ilogd(tag: String = "OkNote", creator: () -> String) {
    Log.d(tag, creator())
}

internal inline fun ilogi(tag: String = "OkNote", creator: () -> String) {
    Log.i(tag, creator())
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun ilogw(tag: String = "OkNote", creator: () -> String) {
    Log.w(tag, creator())
}

internal inline fun iloge(tag: String = "OkNote", creator: () -> String) {
    Log.e(tag, creator())
}

internal inline fun iloge(tag: String = "OkNote", e: Throwable, creator: () -> String) {
    Log.e(tag, creator(), e)
}
