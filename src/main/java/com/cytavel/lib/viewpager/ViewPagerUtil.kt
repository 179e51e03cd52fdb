/*
 * Makes every ViewPager page change take a fixed time by swapping the pager's private scroller,
 * through reflection, for one that ignores the requested duration.
 */
package com.cytavel.lib.viewpager

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

object ViewPagerUtil {

    /**
     * Replaces the pager's private scroller, so every page change takes [duration] ms.
     */
    fun setFixedScrollDurationScroller(viewPager: ViewPager, duration: Int, interpolator: Interpolator?) {
        // Throws NoSuchFieldException if the ViewPager class in use has no field of this name.
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(viewPager, FixedDurationScroller(viewPager.context, interpolator, duration))
    }

    private class FixedDurationScroller(context: Context, interpolator: Interpolator?, private val duration: Int) :
        Scroller(context, interpolator) {
        /**
         * The parameter named duration is ignored; this.duration is the fixed value.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, this.duration)
        }

        /**
         * Without this override the four-argument call would use Scroller's default duration.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, duration)
        }
    }
}
