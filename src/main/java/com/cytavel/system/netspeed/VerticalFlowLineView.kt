/*
 * Draws evenly spaced vertical lines that scroll down in a loop, each made of two dashes with a
 * gap between them. onSizeChanged rebuilds one LineInfo per line with a random start and speed.
 * startFlowAnim runs a TimeAnimator that moves every y by its speed each frame and asks for a
 * redraw. draw then clips the dashes to the padded area. The animation stops when the view is
 * hidden or detached, and only startFlowAnim restarts it.
 */
package com.cytavel.system.netspeed

import android.animation.Animator
import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.cytavel.tvcore.R
import kotlin.math.min
import kotlin.random.Random

/**
 * @suppress
 */
class VerticalFlowLineView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mLineCount: Int = 3
    private val mPaint = Paint().apply {
        this.isAntiAlias = true
        this.style = Paint.Style.STROKE
        this.strokeCap = Paint.Cap.ROUND
    }
    private var mLineInfo: MutableList<LineInfo> = mutableListOf()
    private var mLineHeight: Int = 0

    private var mAnimator: Animator? = null
    private var mDuration: Int = 300

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.VerticalFlowLineView)
        mDuration = array.getInt(R.styleable.VerticalFlowLineView_android_duration, mDuration)
        mLineCount =
            array.getInt(R.styleable.VerticalFlowLineView_lineCount, mLineCount)
        mPaint.color = array.getColor(R.styleable.VerticalFlowLineView_lineColor, Color.WHITE)
        mPaint.strokeWidth = array.getDimension(
            R.styleable.VerticalFlowLineView_lineWidth,
            6f
        )
        array.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // With 3 lines and width 300 the interval is 150. A single line uses the full width as its
        // interval and sits at x = strokeWidth/2.
        val xInterval = w / (mLineCount - 1).coerceAtLeast(1).toFloat()

        // The whole dash pattern of each line spans two thirds of the height, e.g. 200 for h =
        // 300.
        mLineHeight = (h / 3) * 2
        mLineInfo.clear()

        for (i in 0 until mLineCount) {
            val x = when(i){
                // The first and last lines move inward by half the stroke width so their strokes
                // stay inside the view.
                0 -> i * xInterval + mPaint.strokeWidth / 2f
                mLineCount -1 -> i * xInterval - mPaint.strokeWidth / 2f
                else -> i * xInterval
            }
            // Starting y is random in [0, h/3), so the lines begin out of step.
            val initY: Float = Random.nextInt(0, h / 3).toFloat()
            mLineInfo.add(LineInfo(x, initY, generateSpeed(), mLineHeight))
        }
    }

    /**
     * Returns 1 or 2, because the upper bound is exclusive.
     */
    private fun generateSpeed() = Random.nextInt(1, 3)

    private fun getMaxYPixel() = (height - paddingBottom).toFloat()

    private fun getMinYPixel() = paddingTop.toFloat()

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val maxYPixel = getMaxYPixel()
        val minYPixel = getMinYPixel()
        mLineInfo.forEach {
            // A line at or past the bottom is reset to y = 0 and skipped for this frame.
            if (it.y >= maxYPixel) {
                it.y = 0f
                return@forEach
            }
            // The dash is drawn only if its clipped end lies below the top padding, so a line
            // parked above the view stays hidden.
            if (min(it.y + it.line1Height, maxYPixel) > minYPixel) {
                canvas.drawLine(it.x, it.y, it.x, min(it.y + it.line1Height, maxYPixel), mPaint)
            }
            // The second dash begins after the first dash and the gap.
            val start2Y = it.y + it.line1Height + it.blankHeight
            if (start2Y >= maxYPixel) return@forEach

            val stop2Y = min(start2Y + it.line2Height, maxYPixel)

            if (stop2Y > minYPixel) {
               canvas.drawLine(it.x, start2Y, it.x, stop2Y, mPaint)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != View.VISIBLE) {
            stopFlowAnim()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopFlowAnim()
    }

    fun startFlowAnim() {
        // Cancelling first keeps at most one animator running.
        stopFlowAnim()
        val timeAnimator = TimeAnimator()
        timeAnimator.duration = mDuration.toLong()
        timeAnimator.setTimeListener(object : TimeAnimator.TimeListener {
            override fun onTimeUpdate(animation: TimeAnimator?, totalTime: Long, deltaTime: Long) {
                val maxYPixel = getMaxYPixel()
                val minYPixel = getMinYPixel()
                // 移动位置
                mLineInfo.forEach {
                    // Speed is in pixels per frame and ignores deltaTime, so the visible speed
                    // depends on the frame rate.
                    it.y += it.speed
                    if (it.y >= maxYPixel) {
                        // The line wraps to a full pattern height above the top, so it slides back
                        // in from above with a new speed.
                        it.y = minYPixel - it.height
                        it.speed = generateSpeed()
                    }
                }
                postInvalidateOnAnimation()
            }

        })
        timeAnimator.repeatMode = ValueAnimator.RESTART
        // The repeat is infinite, so the listener keeps firing until stopFlowAnim cancels it.
        timeAnimator.repeatCount = ValueAnimator.INFINITE
        timeAnimator.start()
        mAnimator = timeAnimator
    }

    fun stopFlowAnim() {
        mAnimator?.cancel()
        mAnimator = null
    }

    /**
     * The default percents sum to 46. With height 200 the dashes are about 47.8 and 126.1 long,
     * with a gap of about 26.1.
     */
    private data class LineInfo(
        var x: Float,
        var y: Float,
        var speed: Int,
        val height: Int,
        val line1Percent: Int = 11,
        val lineBlankPercent: Int = 6,
        val line2Percent: Int = 29
    ) {
        val percent: Int = line1Percent + lineBlankPercent + line2Percent
        val line1Height = (line1Percent / percent.toFloat()) * height
        val blankHeight = (lineBlankPercent / percent.toFloat()) * height
        val line2Height = (line2Percent / percent.toFloat()) * height
    }

}
