/*
 * Draws page indicator dots as square views of 12 scaled units and does no per-item binding. Their
 * look changes only through changeFocus, which swaps each dot's background between a selected
 * shape and a default shape.
 */
package com.cytavel.launcher.apps.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.R
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

class PageIndicatorAdapter : ItemListAdapter(){

    override fun createPresenter(): AppIndicatorPresenter {
        return AppIndicatorPresenter()
    }

    class AppIndicatorViewHolder(view: View) : Presenter.ViewHolder(view)

    class AppIndicatorPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // Inflated without a parent, so the layout params below set the size explicitly.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_app_indicator, null)
            val size = ScaleCalculator.getInstance().scaleWidth(12)
            view.layoutParams = ViewGroup.LayoutParams(size, size)
            return AppIndicatorViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {}

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
    }

    /**
     * Callers call this on each focus change; holders of any other type are left untouched.
     */
    fun changeFocus(holder: Presenter.ViewHolder?, itemFocused: Boolean) {
        if (holder is AppIndicatorViewHolder) {
            if (itemFocused) {
                holder.view.background = holder.view.context.resources.getDrawable(R.drawable.shape_app_indicator_selector)
            } else {
                holder.view.background = holder.view.context.resources.getDrawable(R.drawable.shape_app_indicator_default)
            }
        }
    }
}
