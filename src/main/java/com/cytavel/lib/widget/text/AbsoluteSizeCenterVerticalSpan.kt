package com.cytavel.lib.widget.text

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets the text size to [size] px and moves the text so its middle stays on the middle of the
 * surrounding text.
 */
class AbsoluteSizeCenterVerticalSpan(private val size: Int) : MetricAffectingSpan() {

    override fun updateMeasureState(textPaint: TextPaint) = apply(textPaint)

    override fun updateDrawState(tp: TextPaint) = apply(tp)

    private fun apply(paint: TextPaint) {
        val oldCenter = paint.fontMetrics.let { (it.ascent + it.descent) / 2 }
        paint.textSize = size.toFloat()
        val newCenter = paint.fontMetrics.let { (it.ascent + it.descent) / 2 }
        paint.baselineShift += (oldCenter - newCenter).toInt()
    }
}
