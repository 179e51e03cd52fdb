/*
 * Binds plain strings as title rows and restyles them when the caller asks. The presenter inflates
 * a fixed-height row as wide as its text and writes the string into it; all styling is left to two
 * adapter methods. updateItemFocus draws the focus look. checkViewHolderStatus draws a second look
 * with no background and bold text in file_title_color. Neither method resets what only the other
 * sets, so fake bold stays on until checkViewHolderStatus is called with false.
 */
package com.cytavel.launcher.file.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

class FileTitleAdapter(val ctx: Context) : ItemListAdapter() {

    override fun createPresenter(): FileTitlePresenter {
        return FileTitlePresenter()
    }

    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Any?) {
        if (viewHolder == null) {
            return
        }
        viewHolder as FileTitleViewHolder
        // Only String items are styled; a null or other item leaves the holder untouched, though a
        // holder of another type still fails the cast above.
        when (item) {
            is String -> {
                if (focus) {
                    viewHolder.view.background = ctx.resources.getDrawable(R.drawable.shape_item_file_title_bg)
                    viewHolder.title.setTextColor(ctx.resources.getColor(R.color.white))
                    viewHolder.title.scaleView(1.1f)
                } else {
                    viewHolder.view.background = null
                    viewHolder.title.setTextColor(ctx.resources.getColor(R.color.white_60))
                    viewHolder.title.scaleView(1.0f)
                }
            }
        }
    }

    /**
     * Both branches remove the background, so after this call any focus background from
     * updateItemFocus is gone, even when focus is true.
     */
    fun checkViewHolderStatus(viewHolder: Presenter.ViewHolder?, focus: Boolean) {
        if (viewHolder == null) {
            return
        }
        viewHolder as FileTitleViewHolder
        if (focus) {
            viewHolder.view.background = null
            viewHolder.title.setTextColor(ctx.resources.getColor(R.color.file_title_color))
            // Fake bold is set on the paint rather than the typeface, and updateItemFocus never
            // clears it.
            viewHolder.title.paint.setFakeBoldText(true)
            viewHolder.title.scaleView(1.1f)
        } else {
            viewHolder.view.background = null
            viewHolder.title.paint.setFakeBoldText(false)
            viewHolder.title.setTextColor(ctx.resources.getColor(R.color.white_60))
            viewHolder.title.scaleView(1.0f)
        }
    }

    class FileTitleViewHolder(view: View) : Presenter.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.file_title)
    }

    class FileTitlePresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_file_title, null)
            val itemHeight = ScaleCalculator.getInstance().scaleHeight(70)
            // Width wraps the text; only the 70-unit height is scaled.
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight)
            view.layoutParams = params
            return FileTitleViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null
                    || item == null) {
                return
            }
            viewHolder as FileTitleViewHolder
            if (item is String) {
                viewHolder.title.text = item
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }

    }
}
