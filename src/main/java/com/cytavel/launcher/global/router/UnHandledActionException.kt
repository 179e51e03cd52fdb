/*
 * Signals an unhandled action; the Uri constructor cuts the message to start at
 * UriResolver.schema, when present.
 */
package com.cytavel.launcher.global.router

import android.net.Uri
import kotlin.ranges.coerceAtLeast

class UnHandledActionException(override val message: String): RuntimeException() {

    constructor(uri: Uri) : this("无法执行:${uri.toString().let {
        it.substring(it.indexOf(UriResolver.schema).coerceAtLeast(0))
    }}")

}
