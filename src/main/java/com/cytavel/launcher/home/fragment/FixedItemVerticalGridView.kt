/*
 * Vertical leanback grid that, given a positive item height, measures itself tall enough for all
 * its items and their spacing, capped at the height it is offered.
 */
package com.cytavel.launcher.home.fragment

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.VerticalGridView
import com.cytavel.launcher.R
import com.cytavel.lib.brv.leanback.rval

class FixedItemVerticalGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : VerticalGridView(context, attrs) {
    /**
     * A value of zero or less turns off the fitted measuring, and the standard grid measure is
     * used instead.
     */
    private var itemHeight: Int = 0

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FixedItemVerticalGridView)
        // Index 0 reads the first attribute in the styleable. It defaults to 0 when that attribute
        // is not set.
        itemHeight = ta.getDimensionPixelSize(0, 0)
        ta.recycle()
    }

    fun setItemHeight(height: Int) {
        // An unchanged height returns early, so no layout pass is requested.
        if (itemHeight == height) return
        itemHeight = height
        requestLayout()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (itemHeight <= 0) {
            super.onMeasure(widthSpec, heightSpec)
            return
        }
        // Height fits all items, capped at the available size
        val heightSize = if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(heightSpec)
        super.onMeasure(
            widthSpec,
            MeasureSpec.makeMeasureSpec(
                (rval.unmodifiableList().size * (itemHeight + verticalSpacing) - verticalSpacing)
                    .coerceAtLeast(0)
                    .coerceAtMost(heightSize),
                MeasureSpec.getMode(heightSpec)
            )
        )
    }
}
