/*
 * Wraps a leanback ItemBridgeAdapter around one ArrayObjectAdapter whose items are all drawn by
 * the single presenter the subclass supplies. Data calls (setData, removeData, replace, getItem,
 * getPosition by item) go straight to that object adapter. Listener registration, key speed, the
 * focus flag and the proxy are all handed to the shared ItemAdapterListener, which also answers
 * view-holder lookups. The constructor registers that listener before attaching the object
 * adapter, so it is in place before any item is bound.
 */
package com.cytavel.tvcore.recyclerview

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter

import com.cytavel.tvcore.recyclerview.interfaces.IClickFocusInterface
import com.cytavel.tvcore.recyclerview.interfaces.IItemKeyInterface
import com.cytavel.tvcore.recyclerview.interfaces.IOverstepBorderInterface
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewLongClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener

abstract class ItemListAdapter : ItemBridgeAdapter(), IClickFocusInterface,
    IItemKeyInterface, IOverstepBorderInterface {

    /**
     * Declared before the object adapter so it already exists when the init block registers it.
     */
    private val mItemAdapterListener = ItemAdapterListener()
    /**
     * createPresenter runs here, inside the base constructor and before a subclass's own
     * properties are initialized, so an override must not depend on them.
     */
    private val mArrayObjectAdapter =
        ArrayObjectAdapter(createPresenter())

    init {
        setAdapterListener(mItemAdapterListener)
        setAdapter(mArrayObjectAdapter)
    }

    fun getViewHolders(): List<ViewHolder>? {
        return mItemAdapterListener.getViewHolders()
    }

    fun getViewHolder(position: Int): Presenter.ViewHolder? {
        return mItemAdapterListener.getViewHolder(position)
    }

    fun getPosition(viewHolder: Presenter.ViewHolder?): Int {
        // A null view holder throws NullPointerException here rather than giving a position.
        return mItemAdapterListener.getPosition(viewHolder!!)
    }

    fun getItem(position: Int): Any? {
        // Out-of-range positions give null instead of throwing; with three items, position 3 or -1
        // returns null.
        return if (position >= 0 && position < mArrayObjectAdapter.size()) mArrayObjectAdapter.get(
            position
        ) else null
    }

    open fun getPosition(item: Any?): Int {
        return try {
            // A null item, an item not in the list and any thrown exception all give -1; otherwise
            // this is the index of the first equal item.
            item?.let { mArrayObjectAdapter.indexOf(item) } ?: -1
        } catch (e: Throwable) {
            -1
        }
    }

    fun setData(data: Collection<Any?>?) {
        // Null keeps the current items, while an empty collection clears the list.
        if (data == null) {
            return
        }
        try {
            // Clears and then inserts at 0, so the list follows the collection's iteration order;
            // an exception from either step is discarded.
            mArrayObjectAdapter.clear()
            mArrayObjectAdapter.addAll(0, data)
        } catch (e: Throwable) {
        }
    }

    fun removeData(position: Int) {
        try {
            // Removes exactly one item; an exception from an invalid position is swallowed, so the
            // caller is not told.
            mArrayObjectAdapter.removeItems(position, 1)
        } catch (e: Throwable) {

        }
    }

    fun replace(index: Int, data: Any?) {
        // Unlike removeData, this has no try/catch, so an exception from an invalid index reaches
        // the caller.
        mArrayObjectAdapter.replace(index, data)
    }

    override fun setOnItemViewTouchClickListener(onItemViewClickedListener: OnItemViewClickedListener?) {
        mItemAdapterListener.setOnItemViewTouchClickListener(onItemViewClickedListener)
    }

    fun getOnItemViewClickedListener(): OnItemViewClickedListener? {
        return mItemAdapterListener.getOnItemViewClickedListener()
    }

    override fun setOnItemViewClickedListener(onItemViewClickedListener: OnItemViewClickedListener?) {
        mItemAdapterListener.setOnItemViewClickedListener(onItemViewClickedListener)
    }

    override fun setOnItemViewLongClickedListener(onItemViewLongClickedListener: OnItemViewLongClickedListener?) {
        mItemAdapterListener.setOnItemViewLongClickedListener(onItemViewLongClickedListener)
    }

    override fun setOnItemViewFocusedListener(onItemViewFocusedListener: OnItemViewFocusedListener?) {
        mItemAdapterListener.setOnItemViewFocusedListener(onItemViewFocusedListener)
    }

    fun setKeySpeed(speed: Int) {
        mItemAdapterListener.setKeySpeed(speed)
    }

    fun setNeedFocus(needFocus: Boolean) {
        mItemAdapterListener.setNeedFocus(needFocus)
    }

    fun getOnItemViewFocusedListener(onItemViewFocusedListener: OnItemViewFocusedListener?): OnItemViewFocusedListener? {
        return mItemAdapterListener.getOnItemViewFocusedListener()
    }

    override fun setItemKeyListener(onItemKeyListener: OnItemKeyListener?) {
        mItemAdapterListener.setItemKeyListener(onItemKeyListener)
    }

    fun getItemKeyListener(onItemKeyListener: OnItemKeyListener?): OnItemKeyListener? {
        return mItemAdapterListener.getItemKeyListener()
    }

    fun getOverstepBorderListener(): OverstepBorderListener? {
        return mItemAdapterListener.getOverstepBorderListener()
    }

    override fun setOverstepBorderListener(overstepBorderListener: OverstepBorderListener?) {
        mItemAdapterListener.setOverstepBorderListener(overstepBorderListener)
    }

    fun getProxy(): AdapterListener? {
        return mItemAdapterListener.proxy
    }

    fun setProxy(adapterListener: AdapterListener?) {
        mItemAdapterListener.proxy = adapterListener
    }

    /**
     * Called once, during construction, to build the presenter used for every item.
     */
    protected abstract fun createPresenter(): Presenter

    companion object {
        private const val TAG = "ItemListAdapter"
    }
}
