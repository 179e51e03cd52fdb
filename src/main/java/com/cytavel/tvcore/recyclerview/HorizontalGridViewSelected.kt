/*
 * Keeps the selected flag of item views in step with the grid's selected position and reports each
 * change to one optional listener. Both selection setters update flags and notify before passing
 * the position on to the base grid.
 */
package com.cytavel.tvcore.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView

/**
 * 选中状态同步 HorizontalGridView
 *
 */
class HorizontalGridViewSelected : HorizontalGridView {
    /**
     * Starts at 0, so selecting position 0 before any other position counts as no change: no flags
     * are set and no listener is called.
     */
    private var mPrePosition = 0
    private var mOnSelectedChangeListener: OnSelectedChangeListener? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun setSelectedPosition(position: Int) {
        setSelectStatus(position)
        super.setSelectedPosition(position)
    }

    override fun setSelectedPositionSmooth(position: Int) {
        setSelectStatus(position)
        super.setSelectedPositionSmooth(position)
    }

    /**
     * Only views the layout manager holds right now are found, so an off-screen old or new
     * position yields null and its flag is left alone. Example: moving from 0 to 3 calls the
     * listener with (3, 0), then clears view 0 and sets view 3.
     */
    private fun setSelectStatus(position: Int) {
        if (mPrePosition != position) {
            val prevView = layoutManager?.findViewByPosition(mPrePosition)
            val newView = layoutManager?.findViewByPosition(position)
            mOnSelectedChangeListener?.onChildSelectedChange(position, mPrePosition)
            prevView?.isSelected = false
            newView?.isSelected = true
            mPrePosition = position
        }
    }

    interface OnSelectedChangeListener {
        fun onChildSelectedChange(position: Int, oldPosition: Int)
    }

    fun setOnSelectedChangeListener(listener: OnSelectedChangeListener) {
        mOnSelectedChangeListener = listener
    }

}
