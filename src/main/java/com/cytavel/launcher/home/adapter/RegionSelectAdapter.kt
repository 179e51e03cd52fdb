/*
 * Shows a list of regions as fixed-size text items, one per RegionData, labelled with its short
 * name or, when that is blank, its full name.
 */
package com.cytavel.launcher.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.R
import com.cytavel.launcher.network.module.RegionData
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

class RegionSelectAdapter(private val ctx: Context) : ItemListAdapter() {

    /**
     * Item size, scaled through ScaleCalculator from 505 by 110.
     */
    private val width = ScaleCalculator.getInstance().scaleWidth(505)
    private val height = ScaleCalculator.getInstance().scaleHeight(110)

    override fun createPresenter(): RegionSelectPresenter {
        return RegionSelectPresenter()

    }

    inner class RegionSelectPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // Inflating with a null root leaves the view without layout params, so the branch
            // below normally builds new ones at width by height.
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_region, null)
            var layoutParams = view.layoutParams
            if (layoutParams == null) {
                layoutParams = ViewGroup.LayoutParams(
                    width, height
                )
            } else {
                layoutParams.width = width
                layoutParams.height = height
            }
            view.layoutParams = layoutParams
            return RegionSelectHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder is RegionSelectHolder && item is RegionData) {
                // A null, empty or whitespace-only shortName falls back to name; for example, a
                // shortName of two spaces shows name.
                val itemTitle = if (item.shortName.isNullOrBlank()) {
                    item.name
                } else {
                    item.shortName
                }
                viewHolder.textView.text = itemTitle
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
            // Clearing the selected state keeps a reused view from carrying it into its next item.
            viewHolder?.view?.isSelected = false
        }

    }

    class RegionSelectHolder(view: View) : Presenter.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.tv_title)
    }
}
