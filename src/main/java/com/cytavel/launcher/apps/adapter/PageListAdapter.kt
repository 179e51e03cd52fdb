/*
 * Shows a paged grid of apps. Each item of this adapter is one page's list, bound by
 * AppPagerPresenter into a holder whose six-column grid is driven by its own AppItemAdapter, and
 * the first page also hosts a one-row strip of promotions. Promotions reach the strip through
 * setTopAdArray, which filters them into mAdArray; the strip is filled in setTopAdGridView when
 * page 0 binds, so the filtered list has to be in place by then. Clicks, border oversteps and
 * focus changes from the inner adapters go to the OnListener given at construction. Pages share
 * the last focused view, the focused holder, and the mChangePage flag that resetAdapterPosition
 * raises and the next item focus clears.
 */
package com.cytavel.launcher.apps.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.apps.fragment.AppMoreFragment
import com.cytavel.launcher.base.focus.IFocusView
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.ui.OnListener
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.lib.util.updateHeight
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator
import java.util.Collections

/**
 * mListener receives every click and border overstep passed up from the page and promotion
 * adapters; promotion events are always reported as page 0.
 */
class PageListAdapter(private val mListener: OnListener) : ItemListAdapter() {
    /**
     * Holder of the page item that has focus; any bound page's item focus listener sets it on gain
     * and clears it on loss.
     */
    private var mFocusedVh: Presenter.ViewHolder? = null
    /**
     * View that gets focus back when a page container itself gains focus; page items and
     * promotions both write it, and losing item focus clears it.
     */
    private var lastFocusView: View? = null

    /**
     * One promotion adapter, created on the first bind of page 0 and reused by every later bind of
     * that page.
     */
    private var mAdapter: AppTopAdAdapter? = null

    /**
     * Unfiltered promotions from setTopAdArray, kept so updateTopAdArray can be called again to
     * refilter against the current install state.
     */
    private var mAdAllArray: List<SecondScreenData>? = null
    /**
     * Filtered promotions that are shown; null until a non-empty source list has been filtered.
     */
    private var mAdArray: List<SecondScreenData>? = null

    /**
     * Package ids whose promotion download events are forwarded. Duplicates are allowed, so adding
     * an id twice and removing it once leaves it in the list.
     */
    private var mDownArray = mutableListOf<String>()
    /**
     * Raised by resetAdapterPosition on a page change. The next page item to gain focus clears it,
     * and while it is raised a promotion that gains focus gets the unfocused styling.
     */
    var mChangePage = true
    /**
     * Used as the animation flag for refreshBorder on the first focus after a page change, then
     * reset to false on every item focus gain.
     */
    var needFocusAnim = false

    init {
        setNeedFocus(false)
    }

    fun setAddDownPkg(pkgId: String) {
        mDownArray.add(pkgId)
    }

    /**
     * remove drops only the first matching entry.
     */
    fun removeDownPkg(pkgId: String) {
        if (mDownArray.contains(pkgId)) {
            mDownArray.remove(pkgId)
        }
    }

    /**
     * Replaces the source and refilters at once. The strip's data changes only when page 0 is next
     * bound.
     */
    fun setTopAdArray(array: List<SecondScreenData>) {
        mAdAllArray = array
        updateTopAdArray()
    }

    /**
     * Builds mAdArray. Every promotion whose package is not installed comes first, in source order
     * and with no cap; if that gives fewer than three, installed ones are appended in source order
     * until there are three. Example: [A installed, B installed, C not, D installed] yields [C, A,
     * B]. Entries with no promotion or package are never kept. An empty or null source leaves the
     * previous mAdArray unchanged.
     */
    fun updateTopAdArray() {
        mAdAllArray?.apply {
            if (isNotEmpty()) {
                val list = mutableListOf<SecondScreenData>()
                forEach {
                    it.promotion?.pkg?.apply {
                        if (!InstallManager.isAppInstalled(App.getInstance(), this)) {
                            list.add(it)
                        }
                    }
                }
                if (list.size < 3) {
                    for (data in this) {
                        data.promotion?.pkg?.apply {
                            if (InstallManager.isAppInstalled(App.getInstance(), this)) {
                                list.add(data)
                            }
                        }
                        // Checked after each append, so the loop stops as soon as the third entry
                        // is added.
                        if (list.size == 3) {
                            break
                        }
                    }
                }
                mAdArray = list
            }
        }
    }


    /**
     * Every page is bound by a new AppPagerPresenter; it is an inner class, so it reads this
     * adapter's shared focus state and listener.
     */
    override fun createPresenter(): AppPagerPresenter {
        return AppPagerPresenter()
    }

    fun addFocusView(focus: IFocusView) {
    }

    fun removeFocusView() {
    }

    private fun refreshBorder(vh: Presenter.ViewHolder?, animation: Boolean = true) {
        if (vh is AppItemAdapter.AppItemViewHolder) {

            if (!AppMoreFragment.move) {

            } else {
            }

        }
    }


    /**
     * Restores focus into a page after the host moves to it. Page 0 reveals its promotion strip
     * when promotions exist, and an overstep of 1 or 3 raises mChangePage so the next item focus
     * takes the page-change path. Nothing happens if no holder exists for position.
     */
    fun resetAdapterPosition(
        position: Int,
        subPosition: Int,
        overstep: Int? = null
    ) {
        val vh = getViewHolder(position)
        vh?.apply {
            val holder = this as AppPagerViewHolder
            if (position == 0) {
                mAdArray?.apply {
                    if (isNotEmpty()) {
                        holder.mAdGridView.visibility = View.VISIBLE
                    }
                }
            }
            holder.mItemGridView.adapter?.apply {
                when (overstep) {
                    1 -> {
                        mChangePage = true
                        val index = subPosition % 6
                        val offset = holder.mItemAdapter.itemCount
                    }

                    3 -> {
                        mChangePage = true
                        val index = subPosition % 6
                        val offset = this.itemCount - 1
                    }

                    else -> {
                    }
                }
                // Focus is requested now and again from a posted runnable, so the grid asks for
                // focus a second time after the current main-thread work is done.
                holder.mItemGridView.requestFocus()
                holder.mItemGridView.post(object : Runnable {
                    override fun run() {
                        holder.mItemGridView.requestFocus()
                    }
                })
            }
        }
    }

    inner class AppPagerPresenter : Presenter() {

        /**
         * The page takes the parent's current height, so one page fills the pager; a parent that
         * is not yet laid out gives 0.
         */
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_page, parent, false)
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, parent.height
            )
            return AppPagerViewHolder(view)
        }

        /**
         * Each bind replaces all listeners on the page's item adapter, so they capture the current
         * item and holder.
         */
        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
            if (viewHolder is AppPagerViewHolder) {
                item?.apply {
                    val holder = viewHolder
                    // When the page container takes focus, it passes focus to the last focused
                    // item or promotion, so returning to the page restores the previous spot.
                    holder.appListContainer.onFocusChangeListener =
                        object : View.OnFocusChangeListener {
                            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                                Tracker.onFocusChange(v, hasFocus)
                                if (hasFocus && lastFocusView != null) {
                                    lastFocusView?.requestFocus()
                                }
                            }
                        }
                    // The item has to be a MutableList; the same list becomes itemData, which
                    // onMove reorders.
                    holder.itemData = item as MutableList<*>
                    holder.mItemAdapter.setNeedFocus(false)
                    holder.mItemAdapter.setData(holder.itemData)
                    holder.mItemGridView.adapter = holder.mItemAdapter
                    // Holders are recycled between pages, so every other page hides the promotion
                    // strip that page 0 may have shown.
                    if (getPosition(item) == 0) setTopAdGridView(holder) else holder.mAdGridView.visibility = View.GONE

                    holder.mItemAdapter.setOnItemViewFocusedListener(object :
                        OnItemViewFocusedListener {
                        override fun onItemFocusChanged(
                            containerView: View?,
                            vh: Presenter.ViewHolder?,
                            item: Any?,
                            position: Int,
                            hasFocus: Boolean
                        ) {
                            holder.mItemAdapter.changeFocus(vh, hasFocus, item)
                            if (hasFocus) {
                                lastFocusView = containerView
                                mFocusedVh = vh
                                // The first focus after a page change clears mChangePage and uses
                                // needFocusAnim for the border; later focus changes use the
                                // default animated border.
                                if (mChangePage) {
                                    mChangePage = false
                                    if (!AppMoreFragment.move) {
                                        refreshBorder(vh, needFocusAnim)
                                    } else {
                                    }
                                } else {
                                    if (!AppMoreFragment.move) {
                                        refreshBorder(vh)
                                    } else {
                                    }
                                }
                                needFocusAnim = false
                            } else {
                                // Because this is cleared, a container focus with no item focused
                                // is not redirected.
                                lastFocusView = null
                                mFocusedVh = null
                            }
                        }
                    })
                    holder.mItemAdapter.setOnItemViewClickedListener(object :
                        OnItemViewClickedListener {
                        override fun onItemClicked(
                            containerView: View?,
                            position: Int,
                            vh: Presenter.ViewHolder?,
                            subItem: Any?
                        ) {
                            // Only app entries are forwarded, with the page position looked up
                            // from the bound list.
                            if (subItem != null && subItem is AppManager.AppInfo) {
                                mListener.onItemClicked(getPosition(item), holder, position, vh, subItem)
                            }
                        }
                    })

                    holder.mItemAdapter.setOverstepBorderListener(object :
                        OverstepBorderListener {
                        override fun onOverstepBorder(
                            containerView: View?,
                            subViewHolder: Presenter.ViewHolder?,
                            overstep: Int
                        ): Boolean {
                            // this@apply is the bound page list, so curPosition is the page index
                            // and curItemPosition is the grid's selected item.
                            val curPosition = getPosition(this@apply)
                            val curItemPosition = holder.mItemGridView.selectedPosition
                            when (overstep) {
                                3 -> {
                                    // Rows hold six items, so position / 6 is the row. With 14
                                    // items the last row is 13 / 6 = 2: from item 7 (row 1) the
                                    // selection jumps to item 13, and from item 12 (row 2) the
                                    // overstep goes to the listener.
                                    if (holder.mItemAdapter.getPosition(subViewHolder) / 6 != (holder.mItemAdapter.itemCount - 1) / 6) {
                                        holder.mItemGridView.selectedPosition =
                                            holder.mItemAdapter.itemCount - 1
                                    } else {
                                        // itemCount here is this adapter's page count, so the last
                                        // page never forwards overstep 3.
                                        if (curPosition < itemCount - 1) {
                                            removeFocusView()
                                            mListener.onOverstepBorder(
                                                curPosition,
                                                holder,
                                                curItemPosition,
                                                subViewHolder,
                                                overstep
                                            )
                                        }
                                    }
                                }

                                1 -> {
                                    // Both branches make the same call, so overstep 1 is forwarded
                                    // for any page position of zero or more and dropped only for a
                                    // negative one.
                                    if (curPosition > 0) {
                                        removeFocusView()
                                        mListener.onOverstepBorder(
                                            curPosition,
                                            holder,
                                            curItemPosition,
                                            subViewHolder,
                                            overstep
                                        )
                                    } else if (curPosition == 0) {
                                        removeFocusView()
                                        mListener.onOverstepBorder(
                                            curPosition,
                                            holder,
                                            curItemPosition,
                                            subViewHolder,
                                            overstep
                                        )
                                    }
                                }
                            }
                            // The listener returns true for every overstep value, handled or not.
                            return true
                        }
                    })
                }
            }
        }

        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        }

    }

    companion object {
        const val FOCUS_VIEW_ID = 9999
    }


    /**
     * Holds one page: an optional promotion strip above a six-column item grid, both sized from
     * dimension resources scaled through ScaleCalculator.
     */
    inner class AppPagerViewHolder(view: View) : Presenter.ViewHolder(view) {
        /**
         * The page's list from the last bind; onMove swaps entries in it directly.
         */
        var itemData: MutableCollection<*>? = null
        val mAdGridView = view.findViewById<HorizontalGridView>(R.id.appListAdItem)
        val appListContainer = view.findViewById<LinearLayout>(R.id.appListContainer)
        val mItemGridView = view.findViewById<VerticalGridView>(R.id.appListAppItem)
        val mMoveTip = view.findViewById<LinearLayout>(R.id.ll_move_tip)

        /**
         * Each holder owns its item adapter, so a reorder on one page notifies only that page's
         * grid.
         */
        val mItemAdapter = AppItemAdapter(view.context, "次屏应用")

        init {
            // The strip is one row. The same scaled offset becomes its top margin and its extra
            // side padding, and clipToPadding false lets items draw into that padding.
            mAdGridView.setNumRows(1)
            val ad = mAdGridView.context.resources
                .getDimensionPixelSize(R.dimen.home_app_panel_ad_item_margin)
            mAdGridView.horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(ad)
            val adOffset = view.context.resources.getDimensionPixelSize(R.dimen.home_horizontal_padding)
            val offset = ScaleCalculator.getInstance().scaleWidth(adOffset)
            var ll = mAdGridView.layoutParams as ViewGroup.MarginLayoutParams
            ll.topMargin = offset
            ll.bottomMargin = ScaleCalculator.getInstance().scaleWidth(18)
            mAdGridView.layoutParams = ll
            mAdGridView.setPadding(
                mAdGridView.paddingLeft + offset,
                mAdGridView.paddingTop,
                mAdGridView.paddingRight + offset,
                mAdGridView.paddingBottom
            )
            mAdGridView.clipToPadding = false


            // The % 6 and / 6 row arithmetic in this adapter assumes these six columns.
            mItemGridView.setNumColumns(6)
            val margin = mItemGridView.context.resources
                .getDimensionPixelSize(R.dimen.home_app_rv_horizontal_margin)
            // The scaled margin is applied both as the side margin and as extra side padding.
            val scaleOffset = ScaleCalculator.getInstance().scaleWidth(margin)
            ll = mItemGridView.layoutParams as ViewGroup.MarginLayoutParams
            ll.leftMargin = scaleOffset
            ll.rightMargin = scaleOffset
            ll.topMargin = ScaleCalculator.getInstance().scaleHeight(26)
            mItemGridView.layoutParams = ll
            mItemGridView.setPadding(
                mItemGridView.paddingLeft + scaleOffset,
                mItemGridView.paddingTop,
                mItemGridView.paddingRight + scaleOffset,
                mItemGridView.paddingBottom
            )
            mItemGridView.clipToPadding = false
            mItemGridView.horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(
                mItemGridView.context.resources
                    .getDimensionPixelSize(R.dimen.home_app_rv_item_horizontal_padding)
            )
            // Vertical spacing is scaled with scaleWidth, like the horizontal values.
            mItemGridView.verticalSpacing = ScaleCalculator.getInstance().scaleWidth(
                mItemGridView.context.resources
                    .getDimensionPixelSize(R.dimen.home_app_rv_item_vertical_padding)
            )
        }

        /**
         * Moves one entry by adjacent swaps, so each step is a single notifyItemMoved. Moving 2 to
         * 5 swaps (2,3), (3,4), (4,5); moving 5 to 2 swaps (5,4), (4,3), (3,2). Equal positions
         * swap nothing.
         */
        fun onMove(fromPosition: Int, toPosition: Int) {
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(itemData as MutableList<*>, i, i + 1)
                    mItemAdapter.notifyItemMoved(i, i + 1)
                }
            } else if (fromPosition >= toPosition + 1) {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(itemData as MutableList<*>, i, i - 1)
                    mItemAdapter.notifyItemMoved(i, i - 1)
                }
            }
            // The arrow directions are checked for toPosition through AppMoreFragment and passed
            // for fromPosition, and then toPosition's arrow is hidden.
            mItemAdapter.showMoveArrow(
                fromPosition,
                !AppMoreFragment.cannotMoveLeft(toPosition),
                !AppMoreFragment.cannotMoveRight(toPosition),
                !AppMoreFragment.cannotMoveUp(toPosition),
                !AppMoreFragment.cannotMoveDown(toPosition)
            )
            mItemAdapter.hideMoveArrow(toPosition)
        }
    }


    /**
     * Attaches the shared promotion adapter to page 0 and installs its listeners. An empty or null
     * mAdArray leaves the strip's visibility as it was.
     */
    private fun setTopAdGridView(viewHolder: AppPagerViewHolder) {
        if (mAdapter == null) {
            mAdapter = AppTopAdAdapter(viewHolder.view.context)
        }
        mAdArray?.apply {
            if (isNotEmpty()) {
                viewHolder.mAdGridView.visibility = View.VISIBLE
            }
        }
        mAdapter?.setNeedFocus(false)
        viewHolder.mAdGridView.adapter = mAdapter
        // The grid's height is set to the adapter's height only when the two differ.
        if (viewHolder.mAdGridView.height != mAdapter!!.height) {
            viewHolder.mAdGridView.updateHeight(mAdapter!!.height)
        }
        mAdapter?.apply {
            // setData gets the filtered list, which stays null if no promotions were ever set.
            setData(mAdArray)

            setOnItemViewClickedListener(object : OnItemViewClickedListener {
                override fun onItemClicked(
                    containerView: View?,
                    position: Int,
                    vh: Presenter.ViewHolder?,
                    item: Any?
                ) {
                    if (item is SecondScreenData) {
                        // A click is reported as page 0 with the promotion itself, not the
                        // wrapper, and then an event named twoscreen_click with the app name is
                        // sent through TeaTrack.
                        mListener.onItemClicked(0, viewHolder, position, vh, item.promotion)
                        //埋点
                        item.apply {
                            val map = mutableMapOf(
                                "appName" to promotion?.name
                            )
                            TeaTrack.trackNewAppEvent("twoscreen_click", map)
                        }
                    }
                }
            })

            setOnItemViewFocusedListener(object : OnItemViewFocusedListener {
                override fun onItemFocusChanged(
                    containerView: View?,
                    vh: Presenter.ViewHolder?,
                    item: Any?,
                    position: Int,
                    hasFocus: Boolean
                ) {
                    if (vh is AppTopAdAdapter.AppTopAdViewHolder) {
                        // While mChangePage is raised, a promotion that gains focus is styled as
                        // unfocused. Otherwise it gets the shadow, the background, a visible focus
                        // frame and a scale-up, becomes lastFocusView, and a twoscreen_select
                        // event is sent.
                        if (hasFocus && !mChangePage) {
                            ViewUtils.setShadow(hasFocus, vh.getViewShadow())
                            ViewUtils.setViewBg(hasFocus, vh.getViewFocus())
                            lastFocusView = containerView
                            vh.getViewFocus().visibility = View.VISIBLE
                            AnimateUtils.scaleViewNew(vh.getFlScale(), true, 1.09f, 1.07f)
                            //埋点
                            if (item is SecondScreenData) {
                                item.apply {
                                    val map = mutableMapOf(
                                        "appName" to promotion?.name
                                    )
                                    TeaTrack.trackNewAppEvent("twoscreen_select", map)
                                }
                            }
                        } else {
                            ViewUtils.setShadow(hasFocus, vh.getViewShadow())
                            ViewUtils.setViewBg(hasFocus, vh.getViewFocus())
                            vh.getViewFocus().visibility = View.GONE
                            AnimateUtils.scaleView(vh.getFlScale(), 1.00f)
                        }
                    }
                }
            })
            // A download event is forwarded as a click only for a package added with setAddDownPkg
            // and not yet removed.
            setListener(object : AppTopAdAdapter.ITopDownloadListener {
                override fun onTopDownLoad(
                    pos: Int,
                    viewSubHolder: Presenter.ViewHolder?,
                    pkg: String?
                ) {
                    if (mDownArray.contains(pkg)) {
                        val item = getItem(pos)
                        if (item is SecondScreenData) {
                            mListener.onItemClicked(
                                0,
                                viewHolder,
                                pos,
                                viewSubHolder,
                                item.promotion
                            )
                        }
                    }
                }
            })
            setOverstepBorderListener(object : OverstepBorderListener {
                override fun onOverstepBorder(
                    containerView: View?,
                    subViewHolder: Presenter.ViewHolder?,
                    overstep: Int
                ): Boolean {
                    // Overstep 3 moves focus into the page's item grid and returns true. Overstep
                    // 1 goes to the listener as page 0 with the strip's selected position, and
                    // like any other value it returns false.
                    when (overstep) {
                        3 -> {
                            viewHolder.mItemGridView.requestFocus()
                            return true
                        }

                        1 -> {
                            val position = viewHolder.mAdGridView.selectedPosition
                            mListener.onOverstepBorder(
                                0,
                                viewHolder,
                                position,
                                subViewHolder,
                                overstep
                            )
                        }
                    }
                    return false
                }
            })
        }
    }
}
