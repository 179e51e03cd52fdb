/*
 * A ValueAnimator that runs a fraction from 0 to 1 and, on each frame, linearly interpolates the
 * target view's layout params width, height or both between the given start and end sizes. The
 * type field picks the dimension. startResizeHeight builds one from the view's current size and
 * starts it.
 */
package com.cytavel.lib.core.animation

import android.animation.ValueAnimator
import android.view.View

class ResizeAnimator(
        @JvmField var target: View,
        @JvmField var fromWidth: Int, @JvmField var toWidth: Int,
        @JvmField var fromHeight: Int, @JvmField var toHeight: Int
) : ValueAnimator() {

    companion object {

        const val TYPE_BOTH = 0
        const val TYPE_WIDTH = 1
        const val TYPE_HEIGHT = 2
    }

    @JvmField
    var type = TYPE_BOTH

    init {
        duration = 150
        // Each frame computes size as from + fraction * (to - from), truncated to Int; e.g. from
        // 100 to 300 at fraction 0.25 gives 150.
        setFloatValues(0f, 1f)
        addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            val lp = target.layoutParams
            when (type) {
                TYPE_WIDTH -> {
                    val width = (fromWidth + fraction * (toWidth - fromWidth)).toInt()
                    // Layout params are written and layout requested only when the truncated size
                    // changes, avoiding redundant layout passes.
                    if (width != lp.width) {
                        lp.width = width
                        target.requestLayout()
                    }
                }
                TYPE_HEIGHT -> {
                    val height = (fromHeight + fraction * (toHeight - fromHeight)).toInt()
                    if (height != lp.height) {
                        lp.height = height
                        target.requestLayout()
                    }
                }
                else -> {
                    val width = (fromWidth + (toWidth - fromWidth) * fraction).toInt()
                    val height = (fromHeight + fraction * (toHeight - fromHeight)).toInt()
                    if (width != lp.width || height != lp.height) {
                        lp.width = width
                        lp.height = height
                        target.requestLayout()
                    }
                }
            }
        }
    }
}

/**
 * Animates this view's layout height from its current height to [height] and returns the
 * started animator.
 */
fun View.startResizeHeight(height: Int): ResizeAnimator {
    // Width is given as both start and end because only height animates; type is set before
    // start() since the listener reads it each frame.
    return ResizeAnimator(this, width, width, this.height, height).apply {
        type = ResizeAnimator.TYPE_HEIGHT
        start()
    }
}
