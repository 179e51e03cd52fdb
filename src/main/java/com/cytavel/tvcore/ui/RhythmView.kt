/*
 * Shows a row of bars whose heights pulse in a looping, staggered rhythm. At construction it adds
 * wave_count child views (default 3) and pairs each with an ObjectAnimator on scaleY. onLayout
 * spaces the bars with equal gaps and pins their pivot to the bottom edge. Attach, detach and
 * visibility callbacks start or cancel all animators together, guarded by flags for attachment,
 * the isOpenAnimation switch and whether they already run. Each start shuffles the animator list
 * and gives increasing start delays, so the order in which bars begin differs between runs.
 */
package com.cytavel.tvcore.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.cytavel.tvcore.R
import com.velnera.uicompat.scale.ScaleFrameLayout

/**
 * 初始化放置多个View，设置背景
 * 启动属性动画，并错开执行初始的时间，使效果更自然
 */
class RhythmView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ScaleFrameLayout(context, attrs, defStyle) {

    /**
     * Replaced from the wave_count attribute in init before any child or animator is made; the
     * list capacity below is only an initial size and grows as needed.
     */
    private var COUNT_ELEMENT = 3
    private val mAnimators = ArrayList<ObjectAnimator>(COUNT_ELEMENT)

    var onVisibilityChangedListener: OnVisibilityChangedListener? = null
    private var mAnimatorStarted: Boolean = false
    private var mIsAttachToWindow: Boolean = false
    var isOpenAnimation: Boolean = true

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RhythmView)
        COUNT_ELEMENT = ta.getInt(R.styleable.RhythmView_wave_count, 3)
        ta.recycle()
        init()
    }

    private fun init() {
        // The child is added first so initAnimator can target it through getChildAt(i).
        for (i in 0 until COUNT_ELEMENT) {
            initViews()
            initAnimator(mAnimators, i)
        }
    }

    private fun initViews() {
        val view = View(context)
        view.setBackgroundResource(R.drawable.live_navi_rhy_item_background)
        addView(view)
    }

    /**
     * Like setColorValue and setItemBackgroundDrawable, this touches only the first COUNT_ELEMENT
     * children, and the ?. call skips an index with no child.
     */
    fun setColor(res: Int) {
        for (i in 0 until COUNT_ELEMENT) {
            val view = getChildAt(i)
            view?.setBackgroundResource(res)
        }
    }

    fun setColorValue(color: Int) {
        for (i in 0 until COUNT_ELEMENT) {
            val view = getChildAt(i)
            view?.setBackgroundColor(color)
        }
    }

    private fun initAnimator(animators: MutableList<ObjectAnimator>, i: Int) {
        animators.add(ObjectAnimator())
        // Each bar shrinks from full height to 30% and back, 800 ms per direction, without end.
        animators[i].setFloatValues(1.0f, 0.3f)
        animators[i].repeatMode = ValueAnimator.REVERSE
        animators[i].repeatCount = ValueAnimator.INFINITE
        animators[i].duration = DURATION
        animators[i].target = getChildAt(i)
        animators[i].propertyName = "scaleY"
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startAnimator()
        } else {
            cancelAnimator()
        }
        // The listener hears only this view's own visibility change, not an ancestor's, although
        // the animators react to both.
        if (changedView == this) {
            onVisibilityChangedListener?.onVisibilityChanged(changedView, visibility)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mIsAttachToWindow = true
        startAnimator()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mIsAttachToWindow = false
        cancelAnimator()
    }

    private fun startAnimator() {
        if (!isOpenAnimation || mAnimatorStarted || !mIsAttachToWindow || visibility != View.VISIBLE) {
            return
        }

        mAnimatorStarted = true
        // shuffled is the same list as mAnimators, so the shuffle reorders it in place and
        // cancelAnimator later walks the new order.
        val shuffled = mAnimators
        shuffled.shuffle()
        for (i in 0 until COUNT_ELEMENT) {
            val animator = shuffled[i]
            // Delays step by 2/5 of DURATION: with 3 bars they are 0, 320 and 640 ms.
            animator.startDelay = (DURATION * i * 2f / 5).toLong()
            performStartAnimator(animator)
        }
    }

    private fun cancelAnimator() {
        if (!mAnimatorStarted) {
            return
        }

        mAnimatorStarted = false
        for (i in 0 until COUNT_ELEMENT) {
            val animator = mAnimators[i]
            performCancelAnimator(animator)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Width is split into 2n-1 equal slots with bars in the even ones; e.g. 100 px and 3 bars
        // give 20 px slots with bars at left 0, 40 and 80.
        val itemWidth = (measuredWidth * 1.0f / (COUNT_ELEMENT * 2 - 1)).toInt()
        val itemHeight = measuredHeight
        for (i in 0 until COUNT_ELEMENT) {
            val leftItem = i * 2 * itemWidth
            val childView = getChildAt(i)
            childView.layout(leftItem, 0, leftItem + itemWidth, itemHeight)
            // A bottom pivot makes scaleY shrink bars toward their base; it is read after layout
            // so the new height is used.
            childView.pivotY = childView.height.toFloat()
        }
    }

    private fun performStartAnimator(animator: ObjectAnimator?) {
        // Animators already running are skipped, so a repeated start does not restart them.
        if (animator == null || animator.isStarted)
            return

        val childView = animator.target
        if (childView is View) {
            // Each run begins from full height, since a cancelled animator leaves scaleY at the
            // value where it stopped.
            resetTarget(childView)
        }
        animator.start()
    }

    private fun resetTarget(target: View) {
        target.scaleY = 1.0f
    }

    private fun performCancelAnimator(animator: ObjectAnimator?) {
        if (animator == null || !animator.isStarted) {
            return
        }
        animator.cancel()
    }

    /**
     * The same Drawable instance is set as background on every bar.
     */
    fun setItemBackgroundDrawable(drawable: Drawable) {
        for (i in 0 until COUNT_ELEMENT) {
            val view = getChildAt(i)
            view?.setBackgroundDrawable(drawable)
        }
    }

    companion object {
        private const val DURATION = 800L
    }

    interface OnVisibilityChangedListener {
        fun onVisibilityChanged(changedView: View?, visibility: Int)
    }
}
