/*
 * Acts as a leanback ItemBridgeAdapter.AdapterListener that, on each bind, wires touch, click,
 * long-click, focus and key handling onto the item view and forwards these events to listeners
 * supplied through the interface setters. Bound ViewHolders are kept in a list, so position, item
 * and presenter ViewHolder lookups are linear scans of it. onUnbind removes the holder and puts
 * back the focus listener that was wrapped at bind time. Key handling throttles DOWN presses by
 * mKeySpeed and lets the item key listener act first. It then moves focus itself inside the parent
 * RecyclerView, and reports an overstep-border event when no next view exists and scrolling is
 * idle. Each overridden lifecycle callback runs the superclass first and then forwards to the
 * optional proxy listener.
 */
package com.cytavel.tvcore.recyclerview

import android.os.SystemClock
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.OnFocusChangeListener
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

class ItemAdapterListener2 @JvmOverloads constructor(

    var numberOfColumns: Int = 1 //多列一行
) : ItemBridgeAdapter.AdapterListener(), IClickFocusInterface, IItemKeyInterface,
    IOverstepBorderInterface {
    private var onItemViewClickedListener // 事件监听
            : OnItemViewClickedListener? = null
    private var onItemViewFocusedListener // Focus变化监听
            : OnItemViewFocusedListener? = null
    private var mOnItemViewLongClickedListener // 长按监听
            : OnItemViewLongClickedListener? = null
    private var mOnItemViewTouchClickListener // 触摸点击监听
            : OnItemViewClickedListener? = null
    private var itemKeyListener // 按键监听
            : OnItemKeyListener? = null
    private var overstepBorderListener // 越过边界事件监听
            : OverstepBorderListener? = null
    /**
     * Secondary AdapterListener that receives every lifecycle callback after this class has
     * handled it; null means nothing is forwarded.
     */
    var proxy: ItemBridgeAdapter.AdapterListener? = null
    /**
     * Holds the currently bound holders. Entries are added in onBind and removed in onUnbind.
     */
    private val viewHolders = ArrayList<ItemBridgeAdapter.ViewHolder>()

    /**
     * Uptime of the last DOWN key press that got past the throttle and was not consumed by the
     * item key listener; -1 disables throttling until the first such press.
     */
    private var mLastTime: Long = -1//判断按键是否过快
    /**
     * Minimum milliseconds between accepted DOWN presses; 0 never throttles, because the elapsed
     * uptime is never negative.
     */
    private var mKeySpeed = 0 // 按键间隔时间
    /**
     * Read only at bind time, so a change affects only views bound afterwards.
     */
    private var needFocus = true // 是否需要设置点击和聚焦

    public fun getOnItemViewClickedListener(): OnItemViewClickedListener? {
        return onItemViewClickedListener
    }

    public fun getOnItemViewFocusedListener(): OnItemViewFocusedListener? {
        return onItemViewFocusedListener
    }

    public fun getMOnItemViewTouchClickListener(): OnItemViewClickedListener? {
        return mOnItemViewTouchClickListener
    }

    public fun getItemKeyListener(): OnItemKeyListener? {
        return itemKeyListener
    }

    public fun getOverstepBorderListener(): OverstepBorderListener? {
        return overstepBorderListener
    }

    /**
     * Returns the internal list itself typed as a read-only List, so callers see later binds and
     * unbinds.
     */
    public fun getViewHolders(): List<ItemBridgeAdapter.ViewHolder> {
        return viewHolders
    }

    /**
     * 设置按键间隔时间
     *
     * @param keySpeed
     */
    public fun setKeySpeed(keySpeed: Int) {
        mKeySpeed = keySpeed
    }

    /**
     * 设置VH是否需要focus
     */
    public fun setNeedFocus(needFocus: Boolean) {
        this.needFocus = needFocus
    }

    override fun onBind(viewHolder: ItemBridgeAdapter.ViewHolder) {
        val v = viewHolder.viewHolder.view
        // Only switches the flags on; when false, the flags the view already has are left as they
        // are.
        if (needFocus) {
            v.isClickable = true
            v.isFocusable = true
            v.isFocusableInTouchMode = true

        }
        super.onBind(viewHolder)

        // The same holder can be bound more than once; the contains check keeps a single entry.
        if (!viewHolders.contains(viewHolder)) {
            viewHolders.add(viewHolder)
        }

        // Fires the touch-click listener when the finger moves under 50 px on both axes, e.g. down
        // at (100,200) and up at (140,230) gives deltas of 40 and 30. Returning false leaves the
        // event to the view, so the normal click listener also fires on a tap.
        v.setOnTouchListener(object : View.OnTouchListener {

            private var mDownX: Float = 0f
            private var mDownY: Float = 0f

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mDownX = event.x
                    mDownY = event.y
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    if (Math.abs(mDownX - event.x) < 50 && Math.abs(mDownY - event.y) < 50) {
                        val l = getMOnItemViewTouchClickListener()
                        l?.onItemClicked(
                            getContainerView(viewHolder),
                            viewHolder.position,
                            viewHolder.viewHolder,
                            viewHolder.item
                        )
                    }
                }
                return false
            }
        })
        v.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // With no long-click listener this returns false, so the long press is not
                // consumed; otherwise it returns the listener's own result.
                return mOnItemViewLongClickedListener != null && mOnItemViewLongClickedListener?.onItemLongClicked(
                    getContainerView(viewHolder),
                    viewHolder.position,
                    viewHolder.viewHolder,
                    viewHolder.item
                ) ?: true
            }
        })
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The click is reported to Tracker before the item click listener runs.
                Tracker.onClick(v)
                var listener = getOnItemViewClickedListener()
                listener?.onItemClicked(
                    getContainerView(viewHolder),
                    viewHolder.position,
                    viewHolder.viewHolder,
                    viewHolder.item
                )
            }
        })
        val original = v.onFocusChangeListener
        // Wraps only when the current listener is not already a wrapper owned by this instance, so
        // rebinding does not stack wrappers. A wrapper owned by another adapter listener is
        // wrapped again and kept as the proxy.
        if (original == null || original !is ProxyOnFocusChangeListener || original.owner != this) {
            v.onFocusChangeListener =
                object :
                    ProxyOnFocusChangeListener(original, this@ItemAdapterListener2) {
                    override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (hasFocus) {
                            // Selection is set when focus is gained and cleared when it is lost.
                            v.isSelected = true
                        } else {
                            v.isSelected = false
                        }
                        val listener =
                            getOnItemViewFocusedListener()
                        listener?.onItemFocusChanged(
                            getContainerView(
                                viewHolder
                            ),
                            viewHolder.viewHolder,
                            viewHolder.item,
                            viewHolder.position,
                            hasFocus
                        )
                        // The superclass call reports to Tracker and then runs the original
                        // listener, so that chain runs after this item's own handling.
                        super.onFocusChange(v, hasFocus)
                    }
                }
        }

        v.setOnKeyListener(
            View.OnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Example: with mKeySpeed 300, a last press at 1000 and a new one at 1200, 200
                    // < 300, so the press is consumed and dropped. mLastTime is not updated, so
                    // the next press is accepted at 1300 or later.
                    if (mLastTime > 0 && SystemClock.uptimeMillis() - mLastTime < mKeySpeed) {
                        return@OnKeyListener true
                    }
                }
                val position = viewHolder.position
                // Assumes the item view's direct parent is a RecyclerView; any other parent throws
                // ClassCastException.
                val parent = v.parent as RecyclerView
                // 自己处理KeyEvent事件
                val l = getItemKeyListener() //设置的按键监听事件
                // The key listener sees both DOWN and UP events. Returning true stops all later
                // handling, including the throttle timestamp update.
                if (l != null && l.onKeyEvent(
                        getContainerView(viewHolder),
                        position,
                        event,
                        keyCode,
                        viewHolder.viewHolder,
                        viewHolder.item
                    )
                ) {
                    // Terminated
                    return@OnKeyListener true
                }
                // 处理控件超出边界的情况
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Updated for every DOWN that reaches here, including keys that are not
                    // arrows, so those keys also throttle the next press.
                    mLastTime = SystemClock.uptimeMillis()
                    var direction = -1
                    // Codes 0 to 3 mean left, up, right and down and are passed to the overstep
                    // listener. A value of -1 marks a key that is not a DPAD arrow, which falls
                    // through to return false.
                    var leanbackDirection = -1
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            direction = View.FOCUS_LEFT
                            leanbackDirection = 0
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            direction = View.FOCUS_UP
                            leanbackDirection = 1
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            direction = View.FOCUS_RIGHT
                            leanbackDirection = 2
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            direction = View.FOCUS_DOWN
                            leanbackDirection = 3
                        }
                    }
                    if (leanbackDirection != -1) {
                        // The search covers only the parent RecyclerView, so views outside the
                        // list never count as a next focus.
                        val nextFocus: View? =
                            FocusFinder.getInstance().findNextFocus(parent, v, direction)
                        if (nextFocus == null) {
                            //超出边界的时候广播事件，并处理
                            return@OnKeyListener if (parent.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                                val overstepBorderListener =
                                    getOverstepBorderListener()
                                overstepBorderListener != null && overstepBorderListener.onOverstepBorder(
                                    getContainerView(viewHolder),
                                    viewHolder.viewHolder,
                                    leanbackDirection
                                )
                            } else {
                                false
                            }
                        } else {
                            // Focus is moved by hand and the event consumed, so default focus
                            // search does not run a second time; the selection flags are swapped
                            // as well.
                            nextFocus.requestFocus()
                            nextFocus.isSelected = true
                            v.isSelected = false
                            return@OnKeyListener true
                        }
                    }
                }
                return@OnKeyListener false
            })


        proxy?.onBind(viewHolder)
    }

    /**
     * Matches by identity and returns -1 when that presenter ViewHolder is not bound.
     */
    public fun getPosition(vh: Presenter.ViewHolder): Int {
        for (holder in viewHolders) {
            if (holder.viewHolder === vh) {
                return holder.getPosition()
            }
        }
        return -1
    }

    /**
     * Returns the first bound holder at that position, or null when none is bound there.
     */
    public fun getViewHolder(position: Int): Presenter.ViewHolder? {
        for (holder in viewHolders) {
            if (holder.position == position) {
                return holder.viewHolder
            }
        }
        return null
    }

    /**
     * Finds the bridge holder whose item view is this exact view instance; null for unbound views
     * or null input.
     */
    private fun getViewHolder(view: View?): ItemBridgeAdapter.ViewHolder? {
        for (holder in viewHolders) {
            if (holder.viewHolder.view === view) {
                return holder
            }
        }
        return null
    }

    /**
     * Returns the item of the first bound holder at that position, or null when none matches.
     */
    public fun getItem(position: Int): Any? {
        for (holder in viewHolders) {
            if (holder.position == position) {
                return holder.item
            }
        }
        return null
    }

    override fun onUnbind(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onUnbind(viewHolder)
        val view = viewHolder.viewHolder.view
        val original: OnFocusChangeListener? = view.getOnFocusChangeListener()
        // Restores the listener wrapped at bind time whatever the wrapper's owner, so only one
        // wrapper layer is removed per unbind.
        if (original is ProxyOnFocusChangeListener) {
            view.setOnFocusChangeListener(original.proxy)
        }
        proxy?.onUnbind(viewHolder)
        // Removed after the proxy is notified, so the proxy still finds the holder in the list
        // during its own onUnbind.
        viewHolders.remove(viewHolder)
    }

    override fun onAddPresenter(presenter: Presenter, type: Int) {
        super.onAddPresenter(presenter, type)
        proxy?.onAddPresenter(presenter, type)
    }

    override fun onCreate(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onCreate(viewHolder)
        proxy?.onCreate(viewHolder)
    }

    override fun onAttachedToWindow(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onAttachedToWindow(viewHolder)
        proxy?.onAttachedToWindow(viewHolder)
    }

    override fun onDetachedFromWindow(viewHolder: ItemBridgeAdapter.ViewHolder) {
        super.onDetachedFromWindow(viewHolder)
        proxy?.onDetachedFromWindow(viewHolder)
    }

    /**
     * 事件监听
     *
     * @param listener
     */
    override fun setOnItemViewClickedListener(listener: OnItemViewClickedListener?) {
        onItemViewClickedListener = listener
    }

    /**
     * 长按点击监听
     *
     * @param listener
     */
    override fun setOnItemViewLongClickedListener(listener: OnItemViewLongClickedListener?) {
        mOnItemViewLongClickedListener = listener
    }

    /**
     * Focus变化监听
     *
     * @param listener
     */
    override fun setOnItemViewFocusedListener(listener: OnItemViewFocusedListener?) {
        onItemViewFocusedListener = listener
    }

    /**
     * 按键监听
     *
     * @param etiTemKeyClicked
     */
    override fun setItemKeyListener(etiTemKeyClicked: OnItemKeyListener?) {
        itemKeyListener = etiTemKeyClicked
    }

    /**
     * 触摸点击监听
     *
     * @param listener
     */
    override fun setOnItemViewTouchClickListener(listener: OnItemViewClickedListener?) {
        mOnItemViewTouchClickListener = listener
    }

    override fun setOverstepBorderListener(listener: OverstepBorderListener?) {
        overstepBorderListener = listener
    }

    /**
     * Focus listener that chains to the listener it replaced; owner records which adapter listener
     * installed it and is compared in onBind.
     */
    open class ProxyOnFocusChangeListener @JvmOverloads constructor(

        @JvmField public val proxy: OnFocusChangeListener?,
        @JvmField public val owner: Any? =null
    ) : OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            Tracker.onFocusChange(v, hasFocus)
            proxy?.onFocusChange(v, hasFocus)
        }
    }

    companion object {

        /**
         * Returns the item view's parent, normally the RecyclerView, or null when the holder is
         * null or its view is detached.
         */
        public fun getContainerView(viewHolder: ItemBridgeAdapter.ViewHolder?): View? {
            return if (viewHolder == null)     null else (if (viewHolder.itemView.parent == null)
                null
            else
                viewHolder.itemView.parent as View?)
        }
    }


}
