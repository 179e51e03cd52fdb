/*
 * Shows a row of channel cards built from ChannelsBean items in a Leanback presenter list. The
 * adapter hands out SettingPresenter, which inflates each card at a fixed scaled size and binds
 * its title, cover, tag icon and background drawables once per item. Focus changes arrive
 * separately through updateItemFocus, which the caller must invoke with the same holder and item.
 * It toggles the focus background and card scale, and swaps the tag icon between appUrl (focused)
 * and chTypeUrl (unfocused). The context given to the constructor is used for dimension lookups
 * and for every image load.
 */
package com.cytavel.launcher.search

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.launcher.network.module.ChannelsBean
import com.cytavel.launcher.utils.CornerTransform
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * Supplies SettingPresenter to ItemListAdapter; as an inner class, the presenter reaches ctx for
 * its image loads.
 */
class SettingChannelAdapter(private val ctx: Context) : ItemListAdapter() {
    /**
     * 创建presenter
     */
    override fun createPresenter(): SettingPresenter {
        return SettingPresenter()
    }

    private var bgCorners: RoundedCorners

    init {
        bgCorners = RoundedCorners(
            ScaleCalculator.getInstance()
                .scaleHeight(ctx.resources.getDimensionPixelSize(R.dimen.p_16))
        )
    }

    /**
     * Changes only focus visuals; a null holder returns at once, and a holder or item of any other
     * type is ignored. Focused, the card scales to 1.1 and the focus background shows; unfocused,
     * it returns to 1.0 and the background is hidden.
     */
    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Any?) {
        if (viewHolder == null) {
            return
        }
        if (viewHolder is SettingViewHolder && item is ChannelsBean) {
            ViewUtils.setHorseRaceLamp(viewHolder.itemTitle, focus)
            ViewUtils.setShadow(focus, viewHolder.vShadow)
            ViewUtils.setViewBg(focus, viewHolder.viewBgFocus)
            if (focus) {
                viewHolder.viewBgFocus.visibility = View.VISIBLE
                viewHolder.flParent.scaleView(1.1f)
                val channelsBean = item as ChannelsBean
                // With an empty appUrl, ivTag keeps whatever image it already shows, normally the
                // chTypeUrl icon loaded at bind time.
                if (!TextUtils.isEmpty(channelsBean.appUrl)) {
                    ImageLoader.displayNetworkImage(ctx, channelsBean.appUrl, null, viewHolder.ivTag)
                }
            } else {
                viewHolder.viewBgFocus.visibility = View.GONE
                viewHolder.flParent.scaleView(1.0f)
                val channelsBean = item as ChannelsBean
                // With an empty chTypeUrl, ivTag keeps the appUrl image loaded while the card was
                // focused.
                if (!TextUtils.isEmpty(channelsBean.chTypeUrl)) {
                    ImageLoader.displayNetworkImage(
                        ctx,
                        channelsBean.chTypeUrl,
                        null,
                        viewHolder.ivTag
                    )
                }
            }
        }
    }

    inner class SettingPresenter : Presenter() {
        /**
         * Inflating with a null root drops any layout params from the XML, so explicit params are
         * set. A design size of 396x286 is passed through ScaleCalculator for the current screen.
         */
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view =
                LayoutInflater.from(parent?.context).inflate(R.layout.item_search_channel, null)
            val params = ViewGroup.LayoutParams(
                ScaleCalculator.getInstance().scaleWidth(396),
                ScaleCalculator.getInstance().scaleHeight(286)
            )
            view.layoutParams = params
            return SettingViewHolder(view)
        }

        /**
         * The cast assumes every holder came from onCreateViewHolder. Items that are not
         * ChannelsBean leave the recycled views showing their previous contents.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null || item == null)
                return
            viewHolder as SettingViewHolder
            if (item is ChannelsBean) {
                viewHolder.itemTitle.text = item.title
                viewHolder.vShadow.setShadowInscribedRadius(
                    ScaleCalculator.getInstance().scaleWidth(12)
                )
                val cornerTransform =
                    CornerTransform(ctx, ScaleCalculator.getInstance().scaleWidth(12))

                //可设置部分圆角，上左，上右，下左，下右
                viewHolder.viewCover.background =
                    ViewUtils.createOtherFocusDrawable(
                        ScaleCalculator.getInstance().scaleWidth(12),
                        0xFF354186.toInt(), 0xFF354186.toInt()
                    )
                viewHolder.viewBgFocus.background =
                    ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(12))

                viewHolder.flTitleParent.background =
                    ViewUtils.createFocusDrawable(
                        ScaleCalculator.getInstance().scaleWidth(12),
                        0xFF354186.toInt(), 0xFF354186.toInt()
                    )
                // Flags follow the order in the comment above (top-left, top-right, bottom-left,
                // bottom-right), so only the cover's top corners get the scaled 12-unit radius.
                cornerTransform.setNeedCorner(true, true, false, false)

                ImageLoader.displayLocalImage(
                    ctx,
                    R.drawable.small_default_icon,
                    viewHolder.imDefaultIcon
                )

                // Holders are reused, so an empty chTypeUrl cancels any pending Glide request and
                // removes the drawable. Otherwise the previous item's tag would stay visible.
                if (!TextUtils.isEmpty(item.chTypeUrl)) {
                    ImageLoader.displayNetworkImage(
                        ctx,
                        item.chTypeUrl,
                        null,
                        viewHolder.ivTag
                    )
                } else {
                    Glide.with(viewHolder.ivTag).clear(viewHolder.ivTag)
                    viewHolder.ivTag.setImageDrawable(null)
                }
                // The lambda adds cornerTransform to the request before it is loaded into ivCover.
                // This is why setNeedCorner must be called earlier.
                ImageLoader.displayNetworkImage(ctx, item.cover, null, viewHolder.ivCover) {
                    it.transform(cornerTransform)
                }
            }
        }

        /**
         * Unbinding does no cleanup; images stay on the views until the next bind replaces them.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }
    }

    /**
     * Finds each child view once when the holder is created. vShadow and flParent are looked up
     * through a different R class than the others.
     */
    class SettingViewHolder(view: View) : Presenter.ViewHolder(view) {
        var ivCover: ImageView
        var itemTitle: TextView
        var viewBgFocus: View

        var vShadow: ShadowLayout
        var flParent: RelativeLayout
        var ivTag: ImageView
        var flTitleParent: FrameLayout
        var viewCover: View
        var imDefaultIcon: ImageView

        init {
            ivCover = view.findViewById(R.id.iv_cover)
            itemTitle = view.findViewById(R.id.tv_title)
            viewBgFocus = view.findViewById(R.id.view_bg_foucs)

            vShadow = view.findViewById(com.velnera.zhuomian.R.id.vshadow)
            flParent = view.findViewById(com.velnera.zhuomian.R.id.fl_parent)
            ivTag = view.findViewById(R.id.im_tag)
            flTitleParent = view.findViewById(R.id.fl_title_parent)
            viewCover = view.findViewById(R.id.view_cover)
            imDefaultIcon = view.findViewById(R.id.im_default_icon)
        }
    }
}
