/*
 * Attaches click, long-click, touch, focus and key handling to each item view that a Leanback
 * ItemBridgeAdapter binds, and routes those events to optional listeners stored through the
 * interface setters. onBind installs the handlers and records the holder in mViewHolders, which
 * the position, item and holder lookups search. onUnbind restores the earlier focus listener and
 * drops the holder. Key handling throttles D-pad presses, moves focus itself within the parent
 * RecyclerView, and reports a border hit when no target exists. Each lifecycle callback forwards
 * to the optional proxy after its own work.
 */
package com.cytavel.tvcore.recyclerview

import android.os.SystemClock
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.tracker.Tracker
import com.cytavel.tvcore.recyclerview.interfaces.IClickFocusInterface
import com.cytavel.tvcore.recyclerview.interfaces.IItemKeyInterface
import com.cytavel.tvcore.recyclerview.interfaces.IOverstepBorderInterface
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewLongClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener

class ItemAdapterListener(var numberOfColumns: Int = 1) :
    ItemBridgeAdapter.AdapterListener(), IClickFocusInterface, IItemKeyInterface, IOverstepBorderInterface {
    /**
     * Holds only holders that are bound right now. They are added in onBind without duplicates and
     * removed in onUnbind, and every lookup scans this list in order.
     */
    private val mViewHolders: MutableList<ItemBridgeAdapter.ViewHolder> = ArrayList()
    private var onItemViewClickedListener: OnItemViewClickedListener? = null
    private var mOnItemViewLongClickedListener: OnItemViewLongClickedListener? = null
    private var mOnItemViewTouchClickListener: OnItemViewClickedListener? = null
    private var onItemViewFocusedListener: OnItemViewFocusedListener? = null
    private var itemKeyListener: OnItemKeyListener? = null
    private var overstepBorderListener: OverstepBorderListener? = null
    /**
     * Uptime of the last key-down that got past the key listener; -1 means none yet, which turns
     * the throttle off.
     */
    private var mLastTime: Long = -1
    /**
     * Minimum gap in milliseconds between accepted key-downs. At the default of 0 no press is ever
     * dropped, because the elapsed time is never negative.
     */
    private var mKeySpeed = 0
    fun getOnItemViewClickedListener(): OnItemViewClickedListener? {
        return onItemViewClickedListener
    }

    fun getOnItemViewFocusedListener(): OnItemViewFocusedListener? {
        return onItemViewFocusedListener
    }

    fun getMOnItemViewTouchClickListener(): OnItemViewClickedListener? {
        return mOnItemViewTouchClickListener
    }

    fun getItemKeyListener(): OnItemKeyListener? {
        return itemKeyListener
    }

    fun getOverstepBorderListener(): OverstepBorderListener? {
        return overstepBorderListener
    }

    /**
     * When false, onBind leaves the view's clickable and focusable flags as the presenter set
     * them.
     */
    private var needFocus = true
    /**
     * Gets every lifecycle callback after this object has handled it.
     */
    var proxy: ItemBridgeAdapter.AdapterListener? = null
    fun getViewHolders(): List<ItemBridgeAdapter.ViewHolder> {
        return mViewHolders
    }

    fun setKeySpeed(keySpeed: Int) {
        mKeySpeed = keySpeed
    }

    fun setNeedFocus(needFocus: Boolean) {
        this.needFocus = needFocus
    }


    override fun onBind(viewHolder: ItemBridgeAdapter.ViewHolder) {
        val view = viewHolder.viewHolder.view
        if (needFocus) {
            view.isClickable = true
            view.isFocusable = true
            view.isFocusableInTouchMode = true
        }
        super.onBind(viewHolder)
        // The contains check keeps a rebind of the same holder from being listed twice.
        if (!mViewHolders.contains(viewHolder)) mViewHolders.add(viewHolder)

        // Each bind installs a fresh touch listener, replacing the one from the holder's previous
        // bind.
        view?.setOnTouchListener(object : View.OnTouchListener {
            private var mDownX = 0f
            private var mDownY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mDownX = event.x
                    mDownY = event.y
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    // A tap counts only if the finger moved less than 50 px on each axis. Example:
                    // down at (10, 10) and up at (55, 30) gives 45 and 20, so the touch-click
                    // listener fires.
                    if (Math.abs(mDownX - event.x) < 50 && Math.abs(mDownY - event.y) < 50) {
                        getMOnItemViewTouchClickListener()?.onItemClicked(
                            getContainerView(viewHolder),
                            viewHolder.position,
                            viewHolder.viewHolder,
                            viewHolder.item
                        )
                    }
                }
                // Returning false leaves the event to the view, so the normal click listener below
                // can also fire for the same tap.
                return false
            }
        })

        // Returns the listener's result, or false when there is no listener, so the long press is
        // not consumed.
        view?.setOnLongClickListener { view ->
            mOnItemViewLongClickedListener?.onItemLongClicked(
                getContainerView(viewHolder),
                viewHolder.position,
                viewHolder.viewHolder,
                viewHolder.item
            ) ?: false
        }

        // The Tracker hook runs before the item click listener is told.
        view?.setOnClickListener { view ->
            Tracker.onClick(view)
            getOnItemViewClickedListener()?.onItemClicked(
                getContainerView(viewHolder),
                viewHolder.position,
                viewHolder.viewHolder,
                viewHolder.item
            )
        }

        //已经被本对象包装过 就不再包装
        val prvFocusListener = view.onFocusChangeListener
        // Wraps only once per owner, so rebinding the same view does not stack proxies. A wrapper
        // installed by a different ItemAdapterListener is wrapped again.
        if (prvFocusListener !is ProxyOnFocusChangeListener || prvFocusListener.owner != this) {
            view.onFocusChangeListener = object :
                ProxyOnFocusChangeListener(prvFocusListener, this@ItemAdapterListener) {
                override fun onFocusChange(v1: View, hasFocus: Boolean) {
                    if (hasFocus) {
                        // The flag is set when focus is gained and cleared when it is lost.
                        v1.isSelected = true
                    } else {
                        v1.isSelected = false
                    }

                    val item = viewHolder.viewHolder

                    // The listener sees the selected flag already updated for this focus change.
                    getOnItemViewFocusedListener()?.onItemFocusChanged(
                        getContainerView(viewHolder), item, viewHolder.item,
                        viewHolder.position, hasFocus
                    )
                    // Runs the Tracker hook, then whatever focus listener was on the view before
                    // wrapping.
                    super.onFocusChange(v1, hasFocus)
                }


            }
        }


        view?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && mLastTime > 0 && SystemClock.uptimeMillis() - mLastTime < mKeySpeed) {
                return@setOnKeyListener true
            }
            val position = viewHolder.position
            // Requires the item view to be a direct child of a RecyclerView, or the cast throws.
            val parent = v.parent as RecyclerView
            val callback = getItemKeyListener()
            // A true result from the key listener consumes the event before any focus move, and
            // mLastTime is not updated.
            if (callback != null && callback!!.onKeyEvent(
                    getContainerView(viewHolder),
                    position,
                    event,
                    keyCode,
                    viewHolder.viewHolder,
                    viewHolder.item
                )
            ) {
                return@setOnKeyListener true
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only a key-down that reaches this point starts a new throttle window.
                mLastTime = SystemClock.uptimeMillis()
                var direction: Int
                // 越界方向: 0 左, 1 上, 2 右, 3 下
                var orientation: Int
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        direction = View.FOCUS_LEFT
                        orientation = 0
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        direction = View.FOCUS_RIGHT
                        orientation = 2
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        direction = View.FOCUS_UP
                        orientation = 1
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        direction = View.FOCUS_DOWN
                        orientation = 3
                    }
                    else -> {
                        orientation = -1
                        direction = -1
                    }
                }
                // Non-D-pad keys skip focus handling and fall through to return false.
                if (orientation != -1) {
                    var nextView =
                        FocusFinder.getInstance().findNextFocus(parent, v, direction)
                    if (nextView == null) {
                        // A border hit is reported only while the list is idle; a press during
                        // scrolling is consumed without a report.
                        if (parent.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                            getOverstepBorderListener()?.onOverstepBorder(
                                getContainerView(
                                    viewHolder
                                ), viewHolder.viewHolder, orientation
                            )
                        }
                    } else {
                        // Focus is moved here rather than by the default search, and the selected
                        // flags are switched by hand to match.
                        nextView.requestFocus()
                        nextView.isSelected = true
                        v.isSelected = false
                    }
                    // Each D-pad key-down is consumed, whether focus moved, a border was reported,
                    // or nothing happened.
                    return@setOnKeyListener true
                }
            }
            // Key-ups and non-D-pad keys go on to the view's default handling.
            return@setOnKeyListener false
        }
        // The proxy is told only after all handlers above are installed.
        if (proxy != null) {
            proxy!!.onBind(viewHolder)
        }
    }

    /**
     * Matches the presenter holder by identity and returns its adapter position, or -1 when it is
     * not bound right now.
     */
    fun getPosition(vh: Presenter.ViewHolder): Int {
        if (mViewHolders.size > 0) {
            for (vhh in mViewHolders) {
                if (vhh != null && vhh.viewHolder === vh) {
                    return vhh.position
                }
            }
        }
        return -1
    }

    /**
     * Returns the first bound holder at that adapter position, or null when no bound view has that
     * position.
     */
    fun getViewHolder(position: Int): Presenter.ViewHolder? {
        if (mViewHolders.size > 0) {
            for (viewHolder in mViewHolders) {
                if (viewHolder != null && viewHolder.position == position) {
                    return viewHolder.viewHolder
                }
            }
        }
        return null
    }

    private fun getViewHolder(view: View?): ItemBridgeAdapter.ViewHolder? {
        if (mViewHolders.size > 0) {
            for (viewHolder in mViewHolders) {
                if (viewHolder != null && viewHolder.viewHolder.view === view) {
                    return viewHolder
                }
            }
        }
        return null
    }

    /**
     * Like the holder lookup by position, but returns the bound item, or null when nothing is
     * bound there.
     */
    fun getItem(position: Int): Any? {
        if (mViewHolders.size > 0) {
            for (viewHolder in mViewHolders) {
                if (viewHolder != null && viewHolder.position == position) {
                    return viewHolder.item
                }
            }
        }
        return null
    }

    /**
     * Puts back the focus listener that the proxy wrapped, undoing onBind's wrapping. This happens
     * before the proxy is told and the holder is forgotten.
     */
    override fun onUnbind(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onUnbind(viewHolder)
        val view = viewHolder.viewHolder.view
        (view?.onFocusChangeListener as? ProxyOnFocusChangeListener)?.let {
            view.onFocusChangeListener = it.proxy
        }
        if (proxy != null) {
            proxy!!.onUnbind(viewHolder)
        }
        mViewHolders.remove(viewHolder)
    }

    /**
     * Like the other lifecycle callbacks, this runs the base behaviour first and then the proxy.
     */
    override fun onAddPresenter(presenter: Presenter, type: Int) {
        super.onAddPresenter(presenter, type)
        if (proxy != null) {
            proxy!!.onAddPresenter(presenter, type)
        }
    }

    override fun onCreate(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onCreate(viewHolder)
        if (proxy != null) {
            proxy!!.onCreate(viewHolder)
        }
    }

    override fun onAttachedToWindow(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onAttachedToWindow(viewHolder)
        if (proxy != null) {
            proxy!!.onAttachedToWindow(viewHolder)
        }
    }

    override fun onDetachedFromWindow(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onDetachedFromWindow(viewHolder)
        if (proxy != null) {
            proxy!!.onDetachedFromWindow(viewHolder)
        }
    }

    override fun setOnItemViewClickedListener(onItemViewClickedListener: OnItemViewClickedListener?) {
        this.onItemViewClickedListener = onItemViewClickedListener
    }

    override fun setOnItemViewLongClickedListener(onItemViewLongClickedListener: OnItemViewLongClickedListener?) {
        mOnItemViewLongClickedListener = onItemViewLongClickedListener
    }

    override fun setOnItemViewFocusedListener(onItemViewFocusedListener: OnItemViewFocusedListener?) {
        this.onItemViewFocusedListener = onItemViewFocusedListener
    }

    override fun setItemKeyListener(onItemKeyListener: OnItemKeyListener?) {
        itemKeyListener = onItemKeyListener
    }


    /**
     * Stored apart from the click listener; both can fire for one tap, since the touch handler
     * does not consume the event.
     */
    override fun setOnItemViewTouchClickListener(onItemViewClickedListener: OnItemViewClickedListener?) {
        mOnItemViewTouchClickListener = onItemViewClickedListener
    }

    override fun setOverstepBorderListener(overstepBorderListener: OverstepBorderListener?) {
        this.overstepBorderListener = overstepBorderListener
    }

    companion object {
        /**
         * Returns the item view's parent, usually the RecyclerView that holds it, or null when the
         * holder is null or the view is detached.
         */
        fun getContainerView(viewHolder: ItemBridgeAdapter.ViewHolder?): View? {
            return if (viewHolder?.itemView?.parent != null) viewHolder.itemView.parent as View else null
        }
    }

    /**
     * Base of the focus wrapper. proxy is the listener it replaced, and owner is the object that
     * installed it; onBind checks owner to avoid double wrapping, and onUnbind restores proxy.
     */
    open class ProxyOnFocusChangeListener(
        @JvmField val proxy: View.OnFocusChangeListener?,
        @JvmField val owner: Any? = null
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            Tracker.onFocusChange(v, hasFocus)
            proxy?.onFocusChange(v, hasFocus)
        }
    }
}
