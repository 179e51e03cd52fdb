/*
 * Extends the leanback VerticalGridView so that programmatic selection also toggles the selected
 * flag on child views and reports the new and old positions to a listener. Both
 * setSelectedPosition overrides do this before handing off to the grid.
 */
package com.cytavel.tvcore.recyclerview

import android.content.Context
import android.util.AttributeSet

import androidx.leanback.widget.VerticalGridView

class VerticalGridViewSelected : VerticalGridView {
    interface OnSelectedChangeListener {
        fun onChildSelectedChange(position: Int, oldPosition: Int)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    private var mOnSelectedChangeListener: OnSelectedChangeListener? = null

    override fun setSelectedPosition(position: Int) {
        setSelectStatus(position)
        super.setSelectedPosition(position)
    }

    override fun setSelectedPositionSmooth(position: Int) {
        setSelectStatus(position)
        super.setSelectedPositionSmooth(position)
    }

    /**
     * Starts at 0, so a first selection of position 0 changes nothing and reports nothing.
     */
    private var mPrePosition = 0
    /**
     * Example: with the previous position at 0, setSelectedPosition(3) reports (3, 0), clears the
     * flag on row 0 and sets it on row 3; rows not laid out are skipped because findViewByPosition
     * returns null.
     */
    private fun setSelectStatus(position: Int) {
        if (mPrePosition != position) {
            val preView = layoutManager?.findViewByPosition(mPrePosition)
            val view = layoutManager?.findViewByPosition(position)
            mOnSelectedChangeListener?.onChildSelectedChange(position, mPrePosition)
            preView?.isSelected = false
            view?.isSelected = true
            mPrePosition = position
        }
    }

    fun setOnSelectedChangeListener(listener: OnSelectedChangeListener) {
        mOnSelectedChangeListener = listener
    }
}
