/*
 * Shows search results as fixed-size Leanback cards and restyles a card when its focus changes.
 * The ItemListAdapter base obtains SettingPresenter through createPresenter. The presenter
 * inflates each card, wraps it in a SettingViewHolder and binds a SearchDataBean's title, episode
 * label, tag image and rounded cover. updateItemFocus is called separately with the same holder
 * and item. It switches the card between a focused look (enlarged, episode line, app tag) and an
 * unfocused look (normal size, title only, category tag). Both paths load images through the
 * adapter's ctx.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.launcher.network.module.SearchDataBean
import com.cytavel.launcher.utils.CornerTransform
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class SettingResultAdapter(private val ctx: Context) : ItemListAdapter() {
    private var bgCorners: RoundedCorners = RoundedCorners(
        (ScaleCalculator.getInstance()
            .scaleHeight(ctx.resources.getDimensionPixelSize(R.dimen.p_16)))
    )

    override fun createPresenter(): SettingPresenter {
        return SettingPresenter()
    }

    /**
     * A null holder, or a holder that is not a SettingViewHolder, leaves everything unchanged. The
     * marquee, shadow and background helpers receive the focus flag directly. Each branch then
     * sets every visibility it touches, so repeated calls with the same flag give the same state.
     */
    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: SearchDataBean) {
        if (viewHolder == null) {
            return
        }
        if (viewHolder is SettingViewHolder) {
            ViewUtils.setHorseRaceLamp(viewHolder.itemTitle, focus)
            ViewUtils.setShadow(focus,viewHolder.vShadow)
            ViewUtils.setViewBg(focus,viewHolder.viewBgFocus)
            if (focus) {
                // While focused, the tag shows appUrl. When appUrl is empty the load is skipped
                // and the tag keeps whatever image it had.
                if (!TextUtils.isEmpty(item.appUrl)) {
                    ImageLoader.displayNetworkImage(
                        ctx,
                        item.appUrl,
                        -1,
                        viewHolder.ivTag
                    )
                }
                if (item.epTotal != null) {
                    val epTotal = item.epTotal!!
                    // The episode line replaces the title only for a positive count in one of the
                    // two categories labelled in onBindViewHolder. For example, epTotal 12 in the
                    // first category shows tvExiospde and subTitle and hides itemTitle. epTotal 0,
                    // or any other chName, keeps the plain title.
                    if (epTotal > 0 
                        && !TextUtils.isEmpty(item.chName)
                        && (item.chName.equals("电视剧") || item.chName.equals("综艺"))
                    ){
                        viewHolder.tvExiospde.visibility = View.VISIBLE
                        viewHolder.subTitle.visibility = View.VISIBLE
                        viewHolder.itemTitle.visibility = View.GONE
                        // The marquee start is queued with post, so it runs after this call
                        // returns, once subTitle has just been made visible.
                        viewHolder.tvExiospde.post(Runnable {
                            ViewUtils.setHorseRaceLamp(viewHolder.subTitle, true)
                        })
                    }else{
                        viewHolder.tvExiospde.visibility = View.GONE
                        viewHolder.subTitle.visibility = View.GONE
                        viewHolder.itemTitle.visibility = View.VISIBLE
                    }
                } else {
                    viewHolder.tvExiospde.visibility = View.GONE
                    viewHolder.subTitle.visibility = View.GONE
                    viewHolder.itemTitle.visibility = View.VISIBLE
                }
                if (!TextUtils.isEmpty(item.appUrl)) {
                    ImageLoader.displayNetworkImage(
                        ctx,
                        item.appUrl,
                        null,
                        viewHolder.ivTag
                    )
                }
                viewHolder.viewBgFocus.visibility = View.VISIBLE

                // The 1.1 enlargement is undone by the 1.0 scale in the unfocused branch.
                viewHolder.flParent.scaleView(1.1f)
            } else {
                // Losing focus stops the subtitle marquee and restores the category tag from
                // chTypeUrl.
                ViewUtils.setHorseRaceLamp(viewHolder.subTitle, focus)
                if (!TextUtils.isEmpty(item.chTypeUrl)) {
                    ImageLoader.displayNetworkImage(
                        ctx,
                        item.chTypeUrl,
                        null,
                        viewHolder.ivTag
                    )
                }
                viewHolder.tvExiospde.visibility = View.GONE
                viewHolder.subTitle.visibility = View.GONE
                viewHolder.itemTitle.visibility = View.VISIBLE

                ImageLoader.displayNetworkImage(
                    ctx,
                    item.chTypeUrl,
                    -1,
                    viewHolder.ivTag
                )
                viewHolder.viewBgFocus.visibility = View.GONE

                viewHolder.flParent.scaleView(1.0f)
            }

        }
    }

    inner class SettingPresenter: Presenter() {
        /**
         * Inflating with a null root drops the layout's own root size, so explicit params are set.
         * The 396 by 286 design size is converted to screen pixels by ScaleCalculator.
         */
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(
                R.layout.item_search_channel, null
            )
            val width = ScaleCalculator.getInstance().scaleWidth(396)
            val height = ScaleCalculator.getInstance().scaleHeight(286)
            val params = ViewGroup.LayoutParams(width, height)
            view.layoutParams = params
            return SettingViewHolder(view)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null || item == null) {
                return
            }
            // A holder of any other type throws here. Items that are not SearchDataBean leave the
            // holder as it was.
            viewHolder as SettingViewHolder
            if (item is SearchDataBean) {
                viewHolder.itemTitle.text = item.title
                viewHolder.subTitle.text = item.title
                if (!TextUtils.isEmpty(item.chName) && TextUtils.equals(
                        "电视剧",
                        item.chName!!)
                ){
                    // The count label uses a different suffix for each of the two categories, e.g.
                    // epTotal 30 in the first gives "共30集". It is only made visible by
                    // updateItemFocus when focused.
                    viewHolder.tvExiospde.text = "共${item.epTotal}集"
                }else if (!TextUtils.isEmpty(item.chName) && TextUtils.equals(
                        "综艺",
                        item.chName!!)
                ){
                    viewHolder.tvExiospde.text = "共${item.epTotal}期"
                }

                // The same scaled radius of 12 is used for the shadow, cover corners and all three
                // backgrounds, so their corners line up.
                viewHolder.vShadow.setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(12))

                val cornerTransform = CornerTransform(ctx, ScaleCalculator.getInstance().scaleWidth(12))
                viewHolder.viewCover.background = ViewUtils.createOtherFocusDrawable(
                    ScaleCalculator.getInstance().scaleWidth(12), 0xFF354186.toInt(), 0xFF354186.toInt())
                viewHolder.viewBgFocus.background = ViewUtils.createFocusDrawable(
                    ScaleCalculator.getInstance().scaleWidth(12))
                viewHolder.flTitleParent.background = ViewUtils.createFocusDrawable(
                    ScaleCalculator.getInstance().scaleWidth(12), 0xFF354186.toInt(), 0xFF354186.toInt())

                // Round only the top corners of the cover image
                cornerTransform.setNeedCorner(true, true, false, false)
                // At bind time the tag shows chTypeUrl, matching the unfocused state set by
                // updateItemFocus.
                ImageLoader.displayNetworkImage(
                    ctx,
                    item.chTypeUrl,
                    null,
                    viewHolder.ivTag
                )
                ImageLoader.displayLocalImage(
                    ctx,
                    R.drawable.small_default_icon,
                    viewHolder.imDefaultIcon
                )
                // The lambda customises the request to apply cornerTransform. That transform's
                // top-only corner flags were set just before, so they take effect on this load.
                ImageLoader.displayNetworkImage(
                    ctx, item.cover, null, viewHolder.ivCover, {
                        it.transform(cornerTransform)

                })
            }
        }
    }

    /**
     * All child views are looked up once per inflated card and reused across binds. vShadow and
     * flParent resolve their ids from a different R class than the other views.
     */
    class SettingViewHolder(view: View) :Presenter.ViewHolder(view) {
        var ivCover: ImageView = view.findViewById(R.id.iv_cover)
        var itemTitle: TextView = view.findViewById(R.id.tv_title)
        var viewBgFocus: View = view.findViewById(R.id.view_bg_foucs)
        var vShadow: ShadowLayout = view.findViewById(com.velnera.zhuomian.R.id.vshadow)
        var flParent: RelativeLayout = view.findViewById(com.velnera.zhuomian.R.id.fl_parent)

        var ivTag: ImageView = view.findViewById(R.id.im_tag)
        var subTitle: TextView = view.findViewById(R.id.tv_sub_title)
        var viewCover: View = view.findViewById(R.id.view_cover)
        var tvExiospde: TextView = view.findViewById(R.id.tv_expoisde)
        var flTitleParent: FrameLayout = view.findViewById(R.id.fl_title_parent)
        var imDefaultIcon: ImageView = view.findViewById(R.id.im_default_icon)
    }
}
