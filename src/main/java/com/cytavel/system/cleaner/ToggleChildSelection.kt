/*
 * Click handler for a child row that inverts the CleanPointCeil model's selection, passing true as
 * the second argument.
 */
package com.cytavel.system.cleaner

import android.view.View
import com.cytavel.lib.brv.leanback.RvalViewHolder

/**
 * 子项选中状态切换
 *
 */
object ToggleChildSelection : ((RvalViewHolder, View) -> Unit) {
    override fun invoke(holder: RvalViewHolder, view: View) {
        (holder.model as CleanPointCeil).also {
            it.setSelected(!it.isSelected, true)
        }
    }
}
