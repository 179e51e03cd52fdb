/*
 * Wraps Glide, through the app's GlideApp entry point, to load resource ids, Drawables, files and
 * URLs into ImageViews, and adds a helper that draws a Drawable into a square bitmap. Each loader
 * builds one request and adds an optional placeholder. It then passes the request to the caller's
 * block for extra options before starting it with into(), so settings made in the block apply to
 * the load. Exceptions thrown while building the request are caught and logged instead of
 * propagated.
 */
package com.cytavel.launcher.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.RequestBuilder
import com.elvishew.xlog.XLog
import com.cytavel.launcher.global.GlideApp
import com.cytavel.log.Logger

import java.io.File

@Deprecated("后续需要重新重构图片加载这块的逻辑")
object ImageLoader {
    private const val TAG = "ImageLoader"

    /**
     * Unlike the other loaders this has no runCatching, so an exception while building the request
     * reaches the caller.
     */
    fun displayLocalGifImage(ctx: Context, resId: Int, iv: ImageView) {
        GlideApp.with(ctx).load(resId).into(iv)
    }

    /**
     * 加载局部图片
     */
    fun displayLocalImage(
        ctx: Context, resId: Int, iv: ImageView,
        block: (RequestBuilder<Drawable>) -> Unit = {}
    ) {
        // The resource is resolved here, outside the overload's runCatching, so an unknown resId
        // throws Resources.NotFoundException to the caller; no placeholder is passed.
        displayLocalImage(ctx, ctx.resources.getDrawable(resId), null, iv, block)
    }

    fun displayLocalImage(
        ctx: Context, drawable: Drawable?, placeholder: Int?, iv: ImageView,
        block: (RequestBuilder<Drawable>) -> Unit = {}
    ) {
        runCatching {
            val request = GlideApp.with(ctx).load(drawable)
            placeholder?.let { request.placeholder(ctx.resources.getDrawable(it)) }
            block(request)
            request.into(iv)
        }.onFailure {
            // Level 5 is WARN in XLog's levels; when logging is filtered above that level, the
            // exception is dropped without any trace.
            if (Logger.isLoggable(5)) {
                // TAG is a non-blank constant, so the message is always prefixed, e.g.
                // "ImageLoader: displayLocalImage".
                XLog.log(5, if (TAG.isNotBlank()) "$TAG: displayLocalImage" else "displayLocalImage", it)
            }
        }
    }

    fun displayLocalImage(
        ctx: Context, file: File, placeholder: Int?, iv: ImageView,
        block: (RequestBuilder<Drawable>) -> Unit = {}
    ) {
        runCatching {
            val request = GlideApp.with(ctx).load(file)
            placeholder?.let { request.placeholder(ctx.resources.getDrawable(it)) }
            block(request)
            request.into(iv)
        }.onFailure {
            if (Logger.isLoggable(5)) {
                XLog.log(5, if (TAG.isNotBlank()) "$TAG: displayLocalImage" else "displayLocalImage", it)
            }
        }
    }

    /**
     * 加载远程图片
     */
    fun displayNetworkImage(
        ctx: Context,
        url: String?,
        placeholder: Int?,
        iv: ImageView,
        block: (RequestBuilder<Drawable>) -> Unit = {}
    ) {
        runCatching {
            val request = GlideApp.with(ctx).load(url)
            placeholder?.let {
                val drawable = ctx.resources.getDrawable(it)
                request.placeholder(drawable)
                // The same drawable doubles as the error image, so a failed or null-url load
                // leaves the placeholder showing instead of an empty view.
                request.error(drawable)
            }
            block(request)
            request.into(iv)
        }.onFailure {
            if (Logger.isLoggable(5)) {
                XLog.log(5, if (TAG.isNotBlank()) "$TAG: displayNetworkImage" else "displayNetworkImage", it)
            }
        }
    }

    /**
     * Draws into a height×height ARGB_8888 bitmap, so non-square drawables are stretched; e.g.
     * height 48 gives 48×48 pixels at 4 bytes each, 9216 bytes. setBounds comes first because
     * draw() paints within the bounds, and it also leaves the drawable's bounds changed for any
     * other user of it.
     */
    fun DrawableToBitmap(drawable: Drawable, height: Int): Bitmap {
        drawable.setBounds(
            0, 0, height,
            height
        )
        val bitmap =
            Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return bitmap
    }
}
