/*
 * Asks SurfacePlayManager to bind the playback service, reports a failed bind through playFailure,
 * logs the result, then clears BINDING_FLAG.
 */
package com.cytavel.player

import android.content.Context
import android.util.Log

internal fun bindService(ctx: Context, appId: String, surfacePlay: SurfacePlay) {
    val bindResult = SurfacePlayManager.bindServiceWithResult(ctx, appId, surfacePlay)
    if (!bindResult) {
        SurfacePlayManager.playFailure()
    }
    Log.d("SurfacePlay", "bindService ->" + bindResult)

    // Cleared whether or not the bind succeeded.
    SurfacePlayManager.BINDING_FLAG.set(false)
}
