package com.cytavel.tvcore.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * The focus shadow of an item: a soft halo around a rounded rectangle inset from this view's
 * bounds by the halo's reach, the same 17 scaled px by which ViewUtils.setShadow grows it past
 * the item.
 */
class ShadowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val reach = ScaleCalculator.getInstance().scaleWidth(17).coerceAtLeast(1).toFloat()

    private var inscribedRadius = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66000000
        maskFilter = BlurMaskFilter(reach, BlurMaskFilter.Blur.OUTER)
    }

    private val rect = RectF()

    init {
        setWillNotDraw(false)
        // Blur mask filters are only drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Corner radius of the item the shadow surrounds, in px.
     */
    fun setShadowInscribedRadius(radius: Int) {
        inscribedRadius = radius.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(reach, reach, width - reach, height - reach)
        canvas.drawRoundRect(rect, inscribedRadius, inscribedRadius, paint)
        super.onDraw(canvas)
    }
}
