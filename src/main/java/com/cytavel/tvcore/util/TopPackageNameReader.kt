/*
 * Returns a package name, or null, for a given Context.
 */
package com.cytavel.tvcore.util

import android.content.Context

interface TopPackageNameReader {
    fun get(context: Context): String?
}
