/*
 * Draws a filled rounded rectangle, then cuts a transparent ring and a progress wedge out of it so
 * whatever lies behind the view shows through. The constructor reads sizes from XML attributes and
 * scales them. onSizeChanged centres the ring in the view, and setProgress stores a new value and
 * requests a redraw.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.cytavel.launcher.R
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * 根据下载进度值而绘制的View，带有一个圆环用于描述下载的进度条
 */
class DownloadingView : View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backRect = RectF()
    private val progressRect = RectF()
    /**
     * CLEAR mode erases the pixels a shape covers instead of painting them.
     */
    private val xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    private var backColor = Color.BLACK
    private var circleX = 0f
    private var circleY = 0f
    private var maxValue = 100
    private var progressValue = 0
    private var ringWidth = 10
    private var ringRadius = 50
    private var cornerRadius = 10

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        context.obtainStyledAttributes(attrs, R.styleable.DownloadingView).apply {
            backColor = getColor(R.styleable.DownloadingView_android_background, backColor)
            maxValue = getInt(R.styleable.DownloadingView_maxValue, maxValue)
            progressValue = getInt(R.styleable.DownloadingView_value, progressValue)
            ringWidth = getDimensionPixelSize(R.styleable.DownloadingView_ringWidth, ringWidth)
            ringRadius = getDimensionPixelSize(R.styleable.DownloadingView_ringRadius, ringRadius)
            cornerRadius = getDimensionPixelSize(
                    R.styleable.DownloadingView_radius, cornerRadius)
            recycle()
        }

        // A software layer gives the view its own bitmap, so the CLEAR drawing in onDraw punches
        // holes in this view's background rather than acting on the content below it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        ScaleCalculator.getInstance().apply {
            ringWidth = scaleWidth(ringWidth)
            ringRadius = scaleWidth(ringRadius)
            cornerRadius = scaleWidth(cornerRadius)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val viewWidth = width
        val viewHeight = height
        circleX = viewWidth / 2.0f
        circleY = viewHeight / 2.0f
        backRect.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // A square of side 2 × ringRadius, centred in the view, bounds the progress wedge. The
        // ring circle in onDraw uses the same centre and radius.
        progressRect.set(
                circleX  - ringRadius,
                circleY - ringRadius,
                circleX + ringRadius,
                circleY + ringRadius
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.color = backColor
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(backRect, cornerRadius.toFloat(),
                cornerRadius.toFloat(), paint)

        paint.xfermode = xfermode
        // Progress maps to degrees measured clockwise from 12 o'clock. A value of 25 out of 100
        // gives a sweep of 90, which clears the quarter up to 3 o'clock.
        val sweep = progressValue * 360f / maxValue
        canvas.drawArc(progressRect, -90f, sweep, true, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ringWidth.toFloat()
        // The stroke is centred on ringRadius, so the cleared ring spans ringRadius ± ringWidth /
        // 2.
        canvas.drawCircle(circleX, circleY, ringRadius.toFloat(), paint)

        // Resetting the mode lets the next frame's background fill paint normally. The style is
        // set back to FILL at the start of onDraw.
        paint.xfermode = null
    }

    fun setProgress(progress: Int) {
        progressValue = progress
        invalidate()
    }
}
