package com.cytavel.lib.brv

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [space] px between the items of a linear list, and before the first and after the last
 * when asked. Subclasses paint each gap in [draw].
 */
open class ItemDecorationLinear(
    private val space: Int,
    private val drawBeginning: Boolean,
    private val drawEnding: Boolean,
    private val orientation: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val before = if (position == 0 && drawBeginning) space else 0
        val after = if (position < state.itemCount - 1 || drawEnding) space else 0
        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, before, 0, after)
        } else {
            outRect.set(before, 0, after, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val drawBefore = position == 0 && drawBeginning
            val drawAfter = position < state.itemCount - 1 || drawEnding
            if (orientation == RecyclerView.VERTICAL) {
                if (drawBefore) draw(c, child.left, child.top - space, child.right, child.top)
                if (drawAfter) draw(c, child.left, child.bottom, child.right, child.bottom + space)
            } else {
                if (drawBefore) draw(c, child.left - space, child.top, child.left, child.bottom)
                if (drawAfter) draw(c, child.right, child.top, child.right + space, child.bottom)
            }
        }
    }

    /**
     * One gap's bounds; this class only spaces the items.
     */
    open fun draw(c: Canvas, left: Int, top: Int, right: Int, bottom: Int) {
    }
}
