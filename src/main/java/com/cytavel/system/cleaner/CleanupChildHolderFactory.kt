/*
 * Builds holders for child rows from the cleanup_item_child layout. Each holder gets the fixed
 * height and horizontal padding passed to the constructor.
 */
package com.cytavel.system.cleaner

import android.view.ViewGroup

import com.cytavel.lib.brv.leanback.RvalViewHolder
import com.cytavel.lib.util.updateHeight
import com.cytavel.tvcore.R

class CleanupChildHolderFactory(
    private val itemHeight: Int,
    private val itemHPadding: Int,
) : (ViewGroup) -> RvalViewHolder {
    override fun invoke(it: ViewGroup): RvalViewHolder {
        return RvalViewHolder(it, R.layout.cleanup_item_child, false).apply {
            view.updateHeight(itemHeight)
            // Top and bottom padding are read back from the view, so only the left and right
            // padding change.
            view.setPadding(itemHPadding, view.paddingTop, itemHPadding, view.paddingBottom)
        }
    }
}
