/*
 * Draws a horizontal bar as two thick, round-capped lines: a background line across the width and
 * a progress line whose length is the progress divided by the max. onSizeChanged derives the line
 * ends and stroke width from the view size, onDraw uses them, and show updates the values and asks
 * for a redraw.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.cytavel.launcher.R

class ProgressBarView : View {
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mBgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mXStartCoordinate = 0f
    private var mXEndCoordinate = 0f
    private var mBarWidth = 0f
    private var mYCoordinate = 0f
    private var shader: Shader? = null
    private var mBarProgressColor = Color.GREEN
    private var mBarBackgroundColor = Color.GRAY
    private var mMaxValue: Int = 100
    private var mProgressValue = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The indexes are positions in R.styleable.ProgressBarView: 0 is the background colour, 2 the
     * progress colour, 1 the max and 3 the progress.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarView)
        mBarBackgroundColor = typedArray.getColor(0, mBarBackgroundColor)
        mBarProgressColor = typedArray.getColor(2, mBarProgressColor)
        mMaxValue = typedArray.getInt(1, mMaxValue)
        mProgressValue = typedArray.getInt(3, mProgressValue)
        typedArray.recycle()
        mBgPaint.color = mBarBackgroundColor
        mBgPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Both ends are inset by half the height because round caps reach half the stroke width
        // past each end. For width 200 and height 10, the line runs from 5 to 195, the bar width
        // is 190, and the caps fill 0 to 200.
        mXStartCoordinate = height / 2.0f
        mXEndCoordinate = width - mXStartCoordinate
        mBarWidth = mXEndCoordinate - mXStartCoordinate
        mYCoordinate = height / 2.0f
        mPaint.strokeWidth = height.toFloat()
        mBgPaint.strokeWidth = height.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mBgPaint.color = mBarBackgroundColor
        canvas.drawLine(mXStartCoordinate, mYCoordinate, mXEndCoordinate, mYCoordinate, mBgPaint)
        // The gradient shader is built once, on the first draw, spanning the measured size from
        // the top-left corner to the bottom-right.
        if (shader == null) {
            val startColor = Color.parseColor("#1A6BF9")
            val endColor = Color.parseColor("#1AABF9")
            shader = LinearGradient(
                0f,
                0f,
                measuredWidth.toFloat(),
                measuredHeight.toFloat(),
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
            mPaint.setShader(shader)
        }
        // The end x is the start plus the progress fraction of mBarWidth; with progress 50 of 100
        // and the sizes above, it ends at 5 + 0.5 × 190 = 100.
        canvas.drawLine(
            mXStartCoordinate,
            mYCoordinate, mXStartCoordinate + mProgressValue.toFloat() / mMaxValue * mBarWidth,
            mYCoordinate, mPaint
        )
    }

    fun show(progressValue: Int, maxValue: Int = 100) {
        // Returns early when nothing changed, so repeated calls with the same values cause no
        // redraw.
        if (mProgressValue == progressValue && mMaxValue == maxValue) {
            return
        }
        mProgressValue = progressValue
        mMaxValue = maxValue
        invalidate()
    }
}
