/*
 * Same structure as the single-presenter adapter, but events and view-holder lookups go through an
 * ItemAdapterListener2 instead. The subclass supplies one presenter, which renders every item in
 * the backing ArrayObjectAdapter. Content changes (setData, removeData, replace) and reads
 * (getItem, getPosition) act on that adapter directly, while every listener setter, key speed, the
 * focus flag and the proxy are forwarded to the listener. The init block sets the listener first
 * and attaches the data afterwards.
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

abstract class ItemListAdapter2 : ItemBridgeAdapter(), IClickFocusInterface,
    IItemKeyInterface, IOverstepBorderInterface {

    /**
     * Must be initialized before init runs, which its place above the init block ensures.
     */
    private val mItemAdapterListener = ItemAdapterListener2()
    /**
     * Runs the subclass's createPresenter from the base constructor, so that override sees the
     * subclass's fields still uninitialized.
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
        // Uses !!, so passing null throws NullPointerException.
        return mItemAdapterListener.getPosition(viewHolder!!)
    }

    fun getItem(position: Int): Any? {
        // Returns null for any position outside 0 until size, e.g. 5 on a five-item list.
        return if (position >= 0 && position < mArrayObjectAdapter.size()) mArrayObjectAdapter.get(
            position
        ) else null
    }

    open fun getPosition(item: Any?): Int {
        return try {
            // Gives -1 for null, for an absent item and for any caught Throwable; otherwise this
            // is the first index whose item is equal.
            item?.let { mArrayObjectAdapter.indexOf(item) } ?: -1
        } catch (e: Throwable) {
            -1
        }
    }

    fun setData(data: Collection<Any?>?) {
        // Null input returns early and leaves the list as it was; an empty collection empties it.
        if (data == null) {
            return
        }
        try {
            // The clear and the insert at index 0 replace the whole list in the collection's
            // order; failures are silently dropped.
            mArrayObjectAdapter.clear()
            mArrayObjectAdapter.addAll(0, data)
        } catch (e: Throwable) {
        }
    }

    fun removeData(position: Int) {
        try {
            // Deletes the single item at the position; a failure for a bad position is swallowed
            // without any signal.
            mArrayObjectAdapter.removeItems(position, 1)
        } catch (e: Throwable) {

        }
    }

    fun replace(index: Int, data: Any?) {
        // No exception handling here, so an invalid index throws to the caller.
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
     * Invoked once while the base class is being constructed.
     */
    protected abstract fun createPresenter(): Presenter

    companion object {
        private const val TAG = "ItemListAdapter"
    }
}
