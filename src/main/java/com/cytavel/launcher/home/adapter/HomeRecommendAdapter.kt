/*
 * Supplies the items of a channel recommendation list, routing each RecommendItemBean by its type
 * to one of three presenters that inflate a layout at a shared scaled size. The host stores the
 * playing channel with setPlayChannelId and calls changeFocus as items gain or lose focus.
 * changeFocus combines that id with the constructor's isPlayEnabledConfig flag to decide whether a
 * channel item shows its RhythmView, or dims or brightens an image item's icon. Each channel
 * holder inflates its RhythmView lazily from a ViewStub.
 */
package com.cytavel.launcher.home.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.home.task.RecommendItemBean
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.recyclerview.ItemTypeListAdapter
import com.cytavel.tvcore.ui.RhythmView
import com.cytavel.tvcore.ui.ViewUtils
import com.cytavel.tvcore.uicompat.RoundedShapeStateListDrawableScaled
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * 频道推荐adapter
 */

class HomeRecommendAdapter(
    private val context: Context = App.getInstance(),
    private val isPlayEnabledConfig: Boolean
) : ItemTypeListAdapter() {

    /**
     * Width and height shared by all three presenters, scaled through ScaleCalculator from 263 by
     * 89 and forced onto every inflated item view.
     */
    private var mWidth = ScaleCalculator.getInstance().scaleWidth(263)
    private var mHeight = ScaleCalculator.getInstance().scaleHeight(89)
    init {
        setNeedFocus(false)
    }

    override fun createPresenter(): PresenterSelector {
        return TypeSettingPresenter()
    }

    /**
     * Id of the channel now playing; it starts empty, so no item shows the indicator until
     * setPlayChannelId is given a non-empty id.
     */
    private var playChannelId: String? = ""

    fun getPlayChannelId(): String? = playChannelId

    fun setPlayChannelId(channelId: String?) {
        playChannelId = channelId
    }

    /**
     * 是否展示跳动的小竖线.
     * 推荐列表，只有播放中，且当前频道id等于当前播放的频道id，且在开启了预览播放开关，才展示跳动的小竖线
     */
    private fun showRhythmIndicator(
        itemFocused: Boolean,
        item: RecommendItemBean,
        isSurfacePlayAvailable: Boolean
    ) =
        itemFocused
                && isSurfacePlayAvailable
                && !playChannelId.isNullOrEmpty()
                && playChannelId == item.channelId
                && isPlayEnabledConfig

    /**
     * Channel items toggle title handling through ViewUtils and show the RhythmView only when the
     * item is focused, surface play is available, playChannelId is non-empty and equal to
     * item.channelId, and the config flag is on. Image items only change icon alpha, and back
     * items are left untouched.
     */
    fun changeFocus(
        holder: Presenter.ViewHolder?,
        itemFocused: Boolean,
        item: RecommendItemBean,
        isSurfacePlayAvailable: Boolean
    ) {
        if (holder is ChannelItemViewHolder) {
            ViewUtils.setHorseRaceLamp(holder.recommendName, itemFocused)
            // Reading rhythmView inflates the stub on first access, so this creates the RhythmView
            // even when it is about to be hidden.
            holder.rhythmView?.isVisible = showRhythmIndicator(itemFocused, item, isSurfacePlayAvailable)
        } else if (holder is FastItemViewHolder) {
            holder.onFocusChanged(itemFocused)
        }
    }

    inner class TypeSettingPresenter : PresenterSelector() {
        /**
         * Type 1 is a channel entry, 2 a shortcut image entry and 3 the back entry; any other
         * type, or an item that is not a RecommendItemBean, gets null. A new presenter object is
         * built on every call.
         */
        override fun getPresenter(item: Any): Presenter? {
            if (item is RecommendItemBean) {
                return when (item.type) {
                    1 -> {
                        RecommendItemPresent()
                    }
                    2 -> {
                        //快捷入口
                        ImagePresenter()
                    }
                    3 -> {
                        //返回 隐藏
                        BackPresenter()
                    }
                    else -> null
                }
            }
            return null
        }

    }

    inner class RecommendItemPresent : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_recommend, parent, false)
            // Inflating with a non-null parent normally yields params generated from that parent;
            // with a null parent there are none, so fresh params are built. Either way the size
            // ends up mWidth by mHeight.
            var layoutParams = view.layoutParams
            if (layoutParams == null) {
                layoutParams = ViewGroup.LayoutParams(
                    mWidth, mHeight
                )
            } else {
                layoutParams.width = mWidth
                layoutParams.height = mHeight
            }
            view.layoutParams = layoutParams
            return ChannelItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder is ChannelItemViewHolder && item is RecommendItemBean) {
                viewHolder.view.isFocusable = true
                viewHolder.view.isClickable = true
                viewHolder.recommendName.text = item.title
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }
    }

    inner class ImagePresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_recommend_image, parent, false)
            var layoutParams = view.layoutParams
            if (layoutParams == null) {
                layoutParams = ViewGroup.LayoutParams(
                    mWidth, mHeight
                )
            } else {
                layoutParams.width = mWidth
                layoutParams.height = mHeight
            }
            view.layoutParams = layoutParams
            return FastItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder is FastItemViewHolder && item is RecommendItemBean) {
                viewHolder.view.isFocusable = true
                viewHolder.view.isClickable = true
                // A non-empty icon URL shows the network image and hides the text; a null or empty
                // icon shows item.title in the text view instead.
                if (!TextUtils.isEmpty(item.icon)) {
                    viewHolder.ivIcon.visibility = View.VISIBLE
                    viewHolder.tvImageName.visibility = View.GONE
                    ImageLoader.displayNetworkImage(context, item.icon, null, viewHolder.ivIcon)
                } else {
                    viewHolder.ivIcon.visibility = View.GONE
                    viewHolder.tvImageName.visibility = View.VISIBLE
                    viewHolder.tvImageName.text = item.title
                }

            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }
    }

    inner class BackPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_recommend_back, parent, false)
            var layoutParams = view.layoutParams
            if (layoutParams == null) {
                layoutParams = ViewGroup.LayoutParams(
                    mWidth, mHeight
                )
            } else {
                layoutParams.width = mWidth
                layoutParams.height = mHeight
            }
            view.layoutParams = layoutParams
            return BackItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder is BackItemViewHolder && item is RecommendItemBean) {
                // The back entry is bound as neither focusable nor clickable, so focus and clicks
                // pass it by.
                viewHolder.view.isFocusable = false
                viewHolder.view.isClickable = false
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }
    }

    class ChannelItemViewHolder(view: View) : Presenter.ViewHolder(view) {
        var recommendName: TextView = view.findViewById(R.id.tv_recommend_name)
        /**
         * The root container id comes from another package's R class; each holder gives it its own
         * state-list rounded background.
         */
        private val flParent: LinearLayout = view.findViewById(com.velnera.zhuomian.R.id.fl_parent)

        /**
         * Stays null until the rhythmView getter inflates the playing_stub ViewStub.
         */
        private var mRhythmView: RhythmView? = null

        init {
            val stateBackgroundDrawable = RoundedShapeStateListDrawableScaled(12, 0, 0xFF3D83FF.toInt())
            flParent.background = stateBackgroundDrawable
        }

        val rhythmView: RhythmView?
            get() {
                // A ViewStub inflates only once and leaves the hierarchy afterwards, so the result
                // is cached here and later reads return it. The new view copies the root's current
                // selected state and has its animation switched on.
                if (mRhythmView == null) {
                    mRhythmView = inflate(R.id.playing_stub) as RhythmView
                    mRhythmView?.run {
                        isSelected = view.isSelected
                        isOpenAnimation = true
                    }
                }
                return mRhythmView
            }

        /**
         * This inflates the stub first if it has not been inflated yet.
         */
        fun hideRhythmView() {
            rhythmView?.visibility = View.GONE
        }

        private fun inflate(subId: Int): View? {
            return (view.findViewById<View>(subId) as ViewStub).inflate()
        }
    }

    class FastItemViewHolder(view: View) : Presenter.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_cover)
        private val flParent: FrameLayout = view.findViewById(com.velnera.zhuomian.R.id.fl_parent)
        val tvImageName: TextView = view.findViewById(R.id.tv_image_name)

        init {
            val stateBackgroundDrawable = RoundedShapeStateListDrawableScaled(12, 0, 0xFF3D83FF.toInt())
            flParent.background = stateBackgroundDrawable
        }

        fun onFocusChanged(isFocus: Boolean) {
            // Focused icons are fully opaque, and unfocused ones drop to 0.8 alpha.
            ivIcon.alpha = if (isFocus) 1f else 0.8f
        }
    }

    class BackItemViewHolder(view: View) : Presenter.ViewHolder(view) {

    }
}
