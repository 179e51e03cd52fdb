/*
 * handle reports success as a Boolean; handleOrThrow turns false into UnHandledActionException
 * carrying the uri.
 */
package com.cytavel.launcher.global.router

import android.net.Uri
import com.cytavel.lib.core.app.AnonyContext

interface UriHandler {

    fun handleOrThrow(ctx: AnonyContext, uri: Uri) {
        if (!handle(ctx, uri)) {
            throw UnHandledActionException(uri)
        }
    }

    fun handle(ctx: AnonyContext, uri: Uri): Boolean

}
