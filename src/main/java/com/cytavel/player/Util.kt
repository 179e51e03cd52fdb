/*
 * Device lookups that catch every error and return a fallback value instead of throwing.
 */
package com.cytavel.player

import android.content.Context
import android.net.ConnectivityManager

internal object Util {
    fun isConnected(ctx: Context?): Boolean {
        // False when ctx is null, no network is active, or the lookup throws.
        return try {
            (ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected
                ?: false
        } catch (e: Throwable) {
            false
        }
    }

    fun getVersionCode(ctx: Context, pkgName: String): Int {
        return try {
            // -1 stands for a missing package or any failure.
            ctx.packageManager.getPackageInfo(pkgName, 0)?.versionCode ?: -1
        } catch (e: Throwable) {
            -1
        }
    }
}
