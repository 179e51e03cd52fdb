/*
 * Puts a Context or a Fragment behind one interface: package data comes from realCtx, and
 * activities start through the wrapped object itself.
 */
package com.cytavel.lib.core.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/**
 * What a router needs from a Context or a Fragment: activities start from whichever was given.
 */
interface AnonyContext {

    val realCtx: Context

    val packageManager: PackageManager
        get() = realCtx.packageManager

    val packageName: String
        get() = realCtx.packageName

    fun startActivity(intent: Intent)

    companion object {

        // Keeps the given Context for the life of the wrapper.
        fun new(ctx: Context): AnonyContext = object : AnonyContext {
            override val realCtx: Context = ctx

            override fun startActivity(intent: Intent) = ctx.startActivity(intent)
        }

        fun new(fragment: Fragment): AnonyContext = object : AnonyContext {
            // Read on each access, so it throws while the fragment is not attached to a context.
            override val realCtx: Context
                get() = fragment.requireContext()

            override fun startActivity(intent: Intent) = fragment.startActivity(intent)
        }
    }
}
