/*
 * Glide transformation that stretches a bitmap to exactly the requested width and height, scaling
 * each axis separately so the aspect ratio is not kept. All instances are equal and share one
 * cache key built from ID.
 */
package com.cytavel.tvcore.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.cytavel.log.Logger
import com.cytavel.tvcore.ui.ViewUtils

import java.security.MessageDigest

class FitXY : BitmapTransformation() {

    private val TAG = "FitXY"

    private val ID = "com.cytavel.tvcore.glide.FitXY"
    private val ID_BYTES: ByteArray = ID.toByteArray(CHARSET)

    override fun transform(pool: BitmapPool, inBitmap: Bitmap, width: Int, height: Int): Bitmap {
        var bitmap: Bitmap? = null
        try {
            if (inBitmap.width == width && inBitmap.height == height) {
                return inBitmap
            }

            // Each axis scales independently: a 200x100 source drawn to 400x300 gives scaleX 2 and
            // scaleY 3.
            val scaleX = width / inBitmap.width.toFloat()
            val scaleY = height / inBitmap.height.toFloat()

            val matrix = Matrix()
            matrix.setScale(scaleX, scaleY)
            bitmap = pool[width, height, getNonNullConfig(inBitmap)]
            TransformationUtils.setAlpha(inBitmap, bitmap!!)

            val targetCanvas = Canvas(bitmap)
            targetCanvas.drawBitmap(inBitmap, matrix, ViewUtils.DEFAULT_PAINT)
            // Detaches the pooled bitmap from the canvas before it is returned.
            targetCanvas.setBitmap(null)
            return bitmap
        } catch (e: Throwable) {
            Logger.e(TAG, "", e)
            if (bitmap != null) {
                return bitmap
            }
        }
        return inBitmap
    }

    private fun getNonNullConfig(bitmap: Bitmap): Bitmap.Config {
        // A null config falls back to ARGB_8888.
        return bitmap.config ?: Bitmap.Config.ARGB_8888
    }

    override fun equals(other: Any?): Boolean {
        return other is FitXY
    }

    override fun hashCode(): Int {
        return ID.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

}
