/*
 * Registers on a bridge adapter the presenter selector for CleanPoint items and a divider
 * presenter for DividerRow items.
 */
package com.cytavel.system.cleaner

import androidx.leanback.widget.DividerPresenter
import androidx.leanback.widget.DividerRow
import com.cytavel.lib.brv.leanback.RvalItemBridgeAdapter
import com.cytavel.tvcore.R
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * 列表视图设置
 *
 */
class ListViewSetup(val activity: CleanupActivity) : ((RvalItemBridgeAdapter) -> Unit) {
    override fun invoke(adapter: RvalItemBridgeAdapter) {
        // Row height is the p_80 dimension scaled by height, and horizontal padding is p_20 scaled
        // by width; the selector keeps this setup so it can reach the activity for child
        // presenters.
        adapter.addClassPresenterSelector(
            CleanPoint::class.java,
            ListPresenterSelector(
                this,
                ScaleCalculator.getInstance().scaleHeight(activity.resources.getDimensionPixelSize(R.dimen.p_80)),
                ScaleCalculator.getInstance().scaleWidth(activity.resources.getDimensionPixelSize(R.dimen.p_20))
            )
        )
        adapter.addClassPresenter(
            DividerRow::class.java,
            DividerPresenter(R.layout.cmn_divider_20)
        )
    }
}
