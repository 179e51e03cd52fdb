/*
 * An image view that plays an animated GIF from a resource id through Glide. Each load skips the
 * disk cache. A failed load shows a toast and logs the error, and a finished load only logs. Both
 * listener methods return false, so Glide still updates the view itself, and release cancels the
 * request and blanks the view.
 */
package com.cytavel.lib.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cytavel.tvcore.ext.toast

class GifView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun setResource(res: Int) {
        // asGif decodes the resource only as a GifDrawable, so a resource that is not a GIF ends
        // in onLoadFailed; with DiskCacheStrategy.NONE every call decodes it again.
        Glide.with(context).asGif().diskCacheStrategy(DiskCacheStrategy.NONE)
            .load(res)
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    context.toast("加载动画失败")
                    Log.e(TAG, "onLoadFailed: gif res load failed. ", e)
                    // Returning false leaves the failure handling for this view to Glide.
                    return false
                }

                override fun onResourceReady(
                    resource: GifDrawable,
                    model: Any,
                    target: Target<GifDrawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.d(TAG, "onResourceReady: gif res load success. ")
                    // Returning false lets Glide put the drawable into this view and start it.
                    return false
                }
            })
            .into(this)
    }

    fun release() {
        // Clearing cancels any pending load for this view, and setting the drawable to null then
        // leaves nothing showing.
        Glide.with(context).clear(this)
        setImageDrawable(null)
    }

    companion object {
        private const val TAG = "GifView"
    }
}
