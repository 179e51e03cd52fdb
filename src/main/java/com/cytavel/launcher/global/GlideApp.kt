package com.cytavel.launcher.global

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

/**
 * The GlideApp entry point that Glide's annotation processor would generate; without that
 * processor, it hands each call on to Glide.
 */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)

    fun with(view: View): RequestManager = Glide.with(view)
}

typealias GlideRequest<T> = RequestBuilder<T>
