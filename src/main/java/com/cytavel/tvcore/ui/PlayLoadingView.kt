/*
 * Draws a loading indicator: a drawable strip of fixed width that a repeating ValueAnimator slides
 * from just off the left edge across to the right edge. A size change sets the travel range and
 * rebuilds the animator. Attach, detach and visibility callbacks start or cancel it. Each
 * animation update stores the new left offset and invalidates, so onDraw redraws the strip at that
 * position. The sizeChanged and animatorStarted flags keep the animator from running before a size
 * is known and from being started twice.
 */
package com.cytavel.tvcore.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.cytavel.tvcore.R
import com.velnera.uicompat.scale.ScaleCalculator

class PlayLoadingView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Reused bounds for the drawable; top and bottom are set on size change, left and right on
     * every draw.
     */
    private val slideRect = Rect()
    //进度滑条的绘制区域
    private var slideWidth = 40

    private var slideBackground: Drawable? = null

    //动画效果
    private var animator: ValueAnimator? = null
    private var slideLeftMin: Int = 0
    private var slideLeftMax: Int = 0
    private var slideLeft: Int = 0

    private var sizeChanged: Boolean = false
    private var animatorStarted: Boolean = false

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.PlayLoadingView)
        slideWidth = ta.getDimensionPixelSize(R.styleable.PlayLoadingView_slideWidth, 40)

        slideBackground = ta.getDrawable(R.styleable.PlayLoadingView_slideBackground)

        // Scaling happens after the read, so both the attribute value and the 40 px default pass
        // through ScaleCalculator.scaleWidth.
        slideWidth = ScaleCalculator.getInstance().scaleWidth(slideWidth)
        ta.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The range starts one strip width left of 0 so the strip enters fully hidden; e.g. width
        // 400 and slideWidth 40 sweep from -40 to 400, ending just past the right edge.
        slideLeftMin = -slideWidth
        slideLeftMax = getWidth()
        slideLeft = slideLeftMin
        slideRect.set(slideLeft, 0, slideLeft + slideWidth, getHeight())

        sizeChanged = true
        // The old animator still holds the previous range, so it is cancelled and dropped, letting
        // startAnimation build a new one from these values.
        stopAnimation()
        animator = null
        startAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (slideBackground != null) {
            slideRect.left = slideLeft
            slideRect.right = slideLeft + slideWidth
            // Bounds are reassigned each frame because only slideLeft changes between animation
            // updates.
            slideBackground!!.bounds = slideRect
            slideBackground!!.draw(canvas)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    private fun startAnimation() {
        // Does nothing until onSizeChanged has run, while already running, or while this view's
        // own visibility is not VISIBLE, even if the callback reported VISIBLE.
        if (animatorStarted || !sizeChanged || visibility != View.VISIBLE) {
            return
        }

        if (animator == null) {
            // The range is taken from the size at the time the animator is built.
            animator = ValueAnimator.ofInt(slideLeftMin, slideLeftMax)
            with(animator!!) {
                duration = 1500L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { valueAnimator ->
                    slideLeft = valueAnimator.animatedValue as Int
                    invalidate()
                }
            }
        }
        animator!!.start()
        animatorStarted = true
    }

    private fun stopAnimation() {
        if (!animatorStarted) {
            return
        }

        animator?.cancel()
        animatorStarted = false
    }
}
