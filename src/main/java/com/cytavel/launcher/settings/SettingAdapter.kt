/*
 * Supplies the leanback Presenter that renders settings cards for ItemListAdapter. Each card is
 * inflated at a fixed scaled size. Binding puts a SettingItemBean's icon, title and gradient
 * colours into it. Focus effects are driven from outside: the owner passes a holder and a focus
 * flag to updateItemFocus, which switches the shadow, the focus overlay and the card scale.
 * SettingViewHolder looks up the child views once per inflated card.
 */
package com.cytavel.launcher.settings

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class SettingAdapter(ctx:Context): ItemListAdapter() {

    private var ctx:Context = ctx

    override fun createPresenter(): SettingPresenter {
        return SettingPresenter()
    }

    inner class SettingPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

            // Inflating with a null parent drops the root layout params from the XML, so explicit
            // params are set just below.
            var contentView = LayoutInflater.from(parent?.context).inflate(R.layout.item_setting, null)
            // The design size of 506 by 374 is converted to pixels for the current screen by
            // ScaleCalculator.
            val h = ScaleCalculator.getInstance().scaleHeight(374)
            val w = ScaleCalculator.getInstance().scaleWidth(506)
            val lp = ViewGroup.LayoutParams(w, h)
            contentView.layoutParams = lp
            return SettingViewHolder(contentView)
        }
        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            // A null holder or item leaves the view as it was. Items that are not SettingItemBean
            // are also skipped below.
            if (viewHolder == null || item == null) {
                return
            }
            viewHolder as SettingViewHolder
            if (item is SettingItemBean) {
                viewHolder.itemIcon.setImageResource(item.icon)
                viewHolder.itemTitle.text = item.title

                viewHolder.vShadow.setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(16))
                // The gradient runs bottom-left to top-right through bgColors. The corner radius
                // is scaled from 16, the same value used for the shadow and the focus drawable, so
                // the three layers line up.
                val bgDrawable = GradientDrawable(
                    GradientDrawable.Orientation.BL_TR,
                    item.bgColors
                )
                bgDrawable.setCornerRadius(ScaleCalculator.getInstance().scaleWidth(16).toFloat())
                viewHolder.itemContent.background = (bgDrawable)
                viewHolder.viewBgFocus.background = ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(16))
            }

        }


        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }
    }

    /**
     * A null holder or one that is not a SettingViewHolder is ignored. Focus shows the overlay and
     * scales the parent to 1.1. Losing focus hides the overlay with GONE and restores scale 1.0.
     */
    fun updateItemFocus(item: Presenter.ViewHolder?, hasFocus: Boolean) {
        if (item == null) {
            return
        }
        if (item is SettingViewHolder) {
            ViewUtils.setShadow(hasFocus, item.vShadow)
            if (hasFocus) {
                item.viewBgFocus.visibility = View.VISIBLE
                item.flParent.scaleView(1.1f)
            } else {
                item.viewBgFocus.visibility = View.GONE
                item.flParent.scaleView(1.0f)
            }
        }
    }

    /**
     * Child views are resolved once in init, so binding and focus changes reuse the stored
     * references.
     */
    class SettingViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {
        var itemContent: RelativeLayout
        var itemIcon: ImageView
        var itemTitle: TextView
        var itemProgress: TextView
        var viewBgFocus: View
        var vShadow: ShadowLayout
        var flParent:RelativeLayout
        init {
            itemContent = itemView.findViewById(R.id.item_content)
            itemIcon = itemView.findViewById(R.id.item_icon)
            itemTitle = itemView.findViewById(R.id.item_title)
            itemProgress = itemView.findViewById(R.id.item_clean_progress)
            viewBgFocus = itemView.findViewById(R.id.view_bg_foucs)
            vShadow = itemView.findViewById(com.velnera.zhuomian.R.id.vshadow)
            flParent = itemView.findViewById(com.velnera.zhuomian.R.id.fl_parent)
        }
    }


}
