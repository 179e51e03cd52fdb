/*
 * Binds ContentsBean search results into fixed-size leanback cards and restyles those cards when
 * focus changes. The adapter supplies a SettingPresenter, which creates each card at a scaled
 * 396x286 size and fills it from one bean at bind time. Focus is handled separately: a caller
 * passes a holder, a focus flag and the item to updateItemFocus. That method swaps the title for
 * the subtitle and episode count, changes the tag image and scales the card. Both paths write to
 * the same SettingViewHolder fields, so the tag set at bind time is replaced on focus and restored
 * from chTypeUrl on blur.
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

import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.launcher.network.module.ContentsBean
import com.cytavel.launcher.utils.CornerTransform
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class SettingVodAdapter(private val ctx: Context) :
        ItemListAdapter() {
    /**
     * Each call returns a new presenter; it is an inner class so it can reach ctx for image
     * loading.
     */
    override fun createPresenter(): SettingPresenter {
        return SettingPresenter()
    }

    inner class SettingPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // Inflated without a parent, so the layout root has no params of its own; the scaled
            // size set below supplies them.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_search_channel, null)
            //初始化宽高
            val scaleWidth: Int = ScaleCalculator.getInstance().scaleWidth(396)
            val scaleHeight: Int = ScaleCalculator.getInstance().scaleHeight(286)
            val lp = ViewGroup.LayoutParams(
                scaleWidth,
                scaleHeight
            )
            view.layoutParams = lp
            return SettingViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            // Null holders or items are ignored, the cast throws for a holder of another type, and
            // any item other than ContentsBean leaves the card untouched.
            if (viewHolder == null) return
            if (item == null) return
            viewHolder as SettingViewHolder
            if (item is ContentsBean) {
                viewHolder.itemTitle.text = item.title
                // The title goes into both views: itemTitle is shown normally, and subTitle is the
                // copy shown next to the episode count while focused.
                viewHolder.subTitle.text = item.title
                // Episode text is written only for the TV series and variety categories; e.g.
                // epTotal 40 gives "共40集" for a series and "共40期" for a variety show. Any other
                // category leaves tvExiospde's previous text in place.
                if (!TextUtils.isEmpty(item.chName) && TextUtils.equals(
                        "电视剧",
                        item.chName
                    )
                ) {
                    viewHolder.tvExiospde.text = "共${item.epTotal}集"
                }else{
                    if (!TextUtils.isEmpty(item.chName) && TextUtils.equals(
                            "综艺",
                            item.chName
                        )
                    ){
                        viewHolder.tvExiospde.text = "共${item.epTotal}期"
                    }
                }
                // Shadow, backgrounds and cover corners all use the same scaled 12-unit radius, so
                // their edges line up.
                viewHolder.vShadow.setShadowInscribedRadius(
                    ScaleCalculator.getInstance().scaleWidth(12)
                )
                val cornerTransform = CornerTransform(ctx, ScaleCalculator.getInstance().scaleWidth(12))
                viewHolder.viewCover.background = ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(12), 0xff354186.toInt(), 0xff354186.toInt())
                viewHolder.viewBgFocus.background = ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(12))
                viewHolder.flTitleParent.background = ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(12), 0xff354186.toInt(),0xff354186.toInt())
                // Corner flags are set before the cover request below, whose lambda applies this
                // transform.
                cornerTransform.setNeedCorner(true,true,false,false)
                if (!TextUtils.isEmpty(item.chTypeUrl)){
                    ImageLoader.displayNetworkImage(ctx,item.chTypeUrl!!,null,viewHolder.ivTag)
                } else {
                    // Clearing cancels any pending Glide load on ivTag, so a recycled card does
                    // not receive an earlier item's tag.
                    Glide.with(viewHolder.ivTag).clear(viewHolder.ivTag)
                    viewHolder.ivTag.setImageDrawable(null)
                }
               ImageLoader.displayLocalImage(ctx,R.drawable.small_default_icon,viewHolder.imDefaultIcon)
                ImageLoader.displayNetworkImage(ctx,item.cover,null,viewHolder.ivCover){
                    it.transform(cornerTransform)
                }
            }

        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }

    }

    /**
     * Not called within this class; the caller reports the focus change. The unfocused branch
     * undoes the visibility, marquee, background and scale changes made by the focused one.
     */
    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Any?) {
        if (viewHolder == null) return
        if (viewHolder is SettingViewHolder&&item is ContentsBean) {
            ViewUtils.setHorseRaceLamp(viewHolder.itemTitle, focus)
            ViewUtils.setShadow(focus, viewHolder.vShadow)
            ViewUtils.setViewBg(focus, viewHolder.viewBgFocus)
            if (focus) {
                // The episode row shows only for a positive count in the two episodic categories;
                // e.g. a series with epTotal 0 keeps the plain title.
                if (item.epTotal!! > 0 && !TextUtils.isEmpty(item.chName)
                    && (item.chName.equals("电视剧") || item.chName.equals("综艺"))){
                    viewHolder.tvExiospde.visibility = View.VISIBLE
                    viewHolder.subTitle.visibility = View.VISIBLE
                    viewHolder.itemTitle.visibility = View.GONE
                    // The subtitle marquee starts on a later message-loop pass, after subTitle has
                    // just been made visible.
                    viewHolder.tvExiospde.post(Runnable {
                        ViewUtils.setHorseRaceLamp(viewHolder.subTitle, true)
                    })
                } else {
                    viewHolder.tvExiospde.visibility = View.GONE
                    viewHolder.subTitle.visibility = View.GONE
                    viewHolder.itemTitle.visibility = View.VISIBLE
                }
                // The tag switches to appUrl on focus; with no appUrl, the tag set at bind time
                // stays.
                if (!TextUtils.isEmpty(item.appUrl)){
                    ImageLoader.displayNetworkImage(ctx,item!!.appUrl!!,null,viewHolder.ivTag)
                }
                viewHolder.viewBgFocus.visibility = View.VISIBLE
                viewHolder!!.flParent.scaleView(1.1f)
            } else {
                // Stops the subtitle marquee that the focused branch started through post.
                ViewUtils.setHorseRaceLamp(viewHolder.subTitle, focus)
                viewHolder.tvExiospde.visibility = View.GONE
                viewHolder.subTitle.visibility = View.GONE
                viewHolder.itemTitle.visibility = View.VISIBLE
                // Restores the category tag; if chTypeUrl is empty, the tag currently showing
                // stays.
                if (!TextUtils.isEmpty(item.chTypeUrl)){
                    ImageLoader.displayNetworkImage(ctx,item!!.chTypeUrl!!,null,viewHolder.ivTag)
                }
                viewHolder.viewBgFocus.visibility = View.GONE
                viewHolder!!.flParent.scaleView(1.0f)
            }
        }
    }

    /**
     * Looks up each child once per inflated card; vShadow and flParent come from a different R
     * class than the other views.
     */
    class SettingViewHolder(view: View) : Presenter.ViewHolder(view) {
        var ivCover: ImageView = view.findViewById(R.id.iv_cover)
        var itemTitle: TextView = view.findViewById(R.id.tv_title)
        var viewBgFocus: View = view.findViewById(R.id.view_bg_foucs)//view描边
        var vShadow: ShadowLayout = view.findViewById(com.velnera.zhuomian.R.id.vshadow)
        var flParent: RelativeLayout = view.findViewById(com.velnera.zhuomian.R.id.fl_parent)
        var ivTag: ImageView = view.findViewById(R.id.im_tag)
        var flTitleParent: FrameLayout = view.findViewById(R.id.fl_title_parent)
        var tvExiospde: TextView = view.findViewById(R.id.tv_expoisde)
        var subTitle:  TextView = view.findViewById(R.id.tv_sub_title)
        var viewCover: View = view.findViewById(R.id.view_cover)
        var imDefaultIcon: ImageView = view.findViewById(R.id.im_default_icon)
    }
}
