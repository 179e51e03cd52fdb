/*
 * Adapts a list of sleep-time options, given as Int minute values, to leanback rows through an
 * inner presenter. Each row shows a minutes label, or the shutdown_screen text for the value 999.
 * The row equal to sleepTime gets a blue gradient background and the others get a faint white one.
 * updateItemFocus swaps between the same two backgrounds as focus moves.
 */
package com.cytavel.launcher.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.R
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class TimeAdapter(val context: Context) : ItemListAdapter() {

    /**
     * A new value reaches only rows bound after setSleepTime is called. Rows already bound keep
     * their old background.
     */
    private var sleepTime: Int = 10

    fun setSleepTime(sleepTime: Int) {
        this.sleepTime = sleepTime
    }

    override fun createPresenter(): Presenter {
        return TimePresenter()
    }

    inner class TimePresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // Inflating with no parent drops the root's XML layout params, so fixed params are set
            // below: full width and a scaled height of 80.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_time, null)
            val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ScaleCalculator.getInstance().scaleHeight(80)
            )
            view.layoutParams = layoutParams
            return TimeViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            // Null holders and null items are skipped, and non-Int items leave the row untouched.
            if (viewHolder == null || item == null) return
            val holder = viewHolder as TimeViewHolder
            if (item is Int) {
                //给itemTitle赋值
                if (item != 999) {
                    holder.itemTitle.text = context.getString(R.string.screen_minutes, item)
                } else {
                    holder.itemTitle.text = context.getString(R.string.shutdown_screen)
                }
                //绘制选中状态下的背景框
                if (item == sleepTime) {
                    // The blue literals are above Int.MAX_VALUE, so Kotlin types them as Long and
                    // toInt() is needed.
                    holder.itemTitle.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10),
                            0xFF1A6BF9.toInt(), 0xFF1AABF9.toInt())
                } else {
                    holder.itemTitle.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10),
                            0x08FFFFFF, 0x08FFFFFF)
                }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }
    }

    class TimeViewHolder(view: View) : Presenter.ViewHolder(view) {
        var itemTitle: TextView = view.findViewById(R.id.tv_time)
    }


    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Int) {
        if (viewHolder == null) return
        if (viewHolder is TimeViewHolder) {
            // Focus gives the same blue background as the selected row. Losing focus resets the
            // row to the faint background, even when it is the selected row.
            if (focus) {
                viewHolder.itemTitle.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10),
                        0xFF1A6BF9.toInt(), 0xFF1AABF9.toInt())
            } else {
                viewHolder.itemTitle.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10),
                        0x08FFFFFF, 0x08FFFFFF)
            }
        }
    }
}
