/*
 * Callback contract for a two-level list: reports clicks on a sub-item within a group, and focus
 * trying to move past an edge.
 */
package com.cytavel.launcher.ui

import androidx.leanback.widget.Presenter

interface OnListener {
    fun onItemClicked(
        groupPos: Int,
        viewGroupHolder: Presenter.ViewHolder?,
        subPos: Int,
        viewSubHolder: Presenter.ViewHolder?,
        item: Any?
    )

    fun onOverstepBorder(
        groupPos: Int, viewGroupHolder: Presenter.ViewHolder?,
        subPos: Int, viewSubHolder: Presenter.ViewHolder?, overstep: Int
    )

    /**
     * Edge codes passed as overstep to onOverstepBorder: left, top, right, bottom.
     */
    companion object {
        const val OVERSTEP_LEFT = 0
        const val OVERSTEP_TOP = 1
        const val OVERSTEP_RIGHT = 2
        const val OVERSTEP_BOTTOM = 3
    }
}
