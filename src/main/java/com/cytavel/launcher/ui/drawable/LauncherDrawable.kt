/*
 * Draws an app icon clipped to a rounded square of scaled size, over a white rounded square inset
 * by one pixel. The constructor resizes the bitmap to that square and wraps it in a clamped
 * shader, and draw fills the background rect and then the rounded path with that shader. Alpha and
 * color filter reach only the white background paint, not the icon.
 */
package com.cytavel.launcher.ui.drawable

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * 用于lancher app的背景
 */
class LauncherDrawable(bitmapDrawable: BitmapDrawable) : Drawable() {

    private val path: Path = Path()
    private val matrix: Matrix = Matrix()
    private val roundRect: RectF = RectF()
    private val littleRoundRect: RectF = RectF()

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var launcherSizeF: Float  = 0F
    private var launcherRadiusF: Float = 0F

    init {
        val resource = App.instance.resources
        val scaleCalculator = ScaleCalculator.getInstance()
        launcherSizeF = scaleCalculator.scaleWidth(resource
                .getDimensionPixelSize(R.dimen.p_160)).toFloat()
        launcherRadiusF = scaleCalculator.scaleHeight(resource
                .getDimensionPixelSize(R.dimen.p_40)).toFloat()

        roundRect.set(0f, 0f, launcherSizeF, launcherSizeF)

        // Inset by one pixel on every side so the white background stays inside the icon's rounded
        // edge.
        littleRoundRect.set(1f, 1f, launcherSizeF - 1, launcherSizeF - 1)

        backgroundPaint.color = Color.WHITE

        var bitmap = bitmapDrawable.getBitmap()
        // The shader samples the bitmap at its own pixel coordinates, so it is resized first to
        // fill the launcherSizeF square; e.g. a 320x240 bitmap with size 160 gets scales 0.5 and
        // about 0.667.
        bitmap = zoomImage(bitmap, launcherSizeF)

        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        path.addRoundRect(roundRect, launcherRadiusF, launcherRadiusF, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(littleRoundRect, launcherRadiusF, launcherRadiusF, backgroundPaint)
        canvas.drawPath(path, paint)
    }

    private fun zoomImage(bgImage: Bitmap, newWidth: Float): Bitmap {
        val width = bgImage.width
        val height = bgImage.height

        // 已是目标尺寸时直接返回
        if (width.toFloat() == newWidth && height.toFloat() == newWidth) {
            return bgImage
        }

        // 计算缩放比例
        val scaleWidth = newWidth / width
        val scaleHeight = newWidth / height
        // 取得想要缩放的matrix参数
        matrix.postScale(scaleWidth, scaleHeight)
        // 得到新的图片
        return Bitmap.createBitmap(bgImage, 0, 0, width, height, matrix, true)
    }

    override fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
    }

    override fun getAlpha(): Int {
        return backgroundPaint.alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (colorFilter != null) backgroundPaint.colorFilter = colorFilter
    }

    /**
     * Opacity follows the background paint's alpha: 0 is transparent, 255 opaque, anything else
     * translucent.
     */
    override fun getOpacity(): Int {
        val alpha = alpha
        return when (alpha) {
            0 -> PixelFormat.TRANSPARENT
            0xFF -> PixelFormat.OPAQUE
            else -> PixelFormat.TRANSLUCENT
        }
    }
}
