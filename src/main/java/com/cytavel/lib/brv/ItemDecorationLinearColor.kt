/*
 * Fills each gap computed by ItemDecorationLinear with a solid rectangle in one colour.
 */
package com.cytavel.lib.brv

import android.graphics.Canvas
import android.graphics.Paint

class ItemDecorationLinearColor @JvmOverloads constructor(
    space: Int,
    color: Int,
    orientation: Int = 1,
    drawBeginning: Boolean = false,
    drawEnding: Boolean = true
) :
    ItemDecorationLinear(space, drawBeginning, drawEnding, orientation) {
    private val mPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = space.toFloat()
        }
    }

    /**
     * Touching mPaint here creates the lazy paint, so the colour is set before any draw.
     */
    init {
        mPaint.color = color
    }

    /**
     * The base class supplies the bounds; this method only paints them.
     */
    override fun draw(c: Canvas, left: Int, top: Int, right: Int, bottom: Int) {
        c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), mPaint)
    }

}
