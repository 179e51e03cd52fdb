/*
 * Lets a leanback ItemBridgeAdapter show mixed item types by building its ArrayObjectAdapter from
 * a PresenterSelector returned by the subclass, so a presenter is chosen for each item. Content is
 * replaced wholesale with setData or through setItems with an optional DiffCallback, and read back
 * through getItem, getPositionObject and indexOfFirst. Listener registration, key speed, the focus
 * flag and the proxy are forwarded to an ItemAdapterListener2. The constructor installs that
 * listener as the adapter listener before attaching the object adapter.
 */
package com.cytavel.tvcore.recyclerview

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

import com.cytavel.tvcore.recyclerview.interfaces.IClickFocusInterface
import com.cytavel.tvcore.recyclerview.interfaces.IItemKeyInterface
import com.cytavel.tvcore.recyclerview.interfaces.IOverstepBorderInterface
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewLongClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener

abstract class ItemTypeListAdapter : ItemBridgeAdapter(), IClickFocusInterface,
    IItemKeyInterface, IOverstepBorderInterface {

    private val mItemAdapterListener = ItemAdapterListener2()
    /**
     * The selector comes from createPresenter, called here during base construction, before a
     * subclass's properties are set.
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

    fun setNeedFocus(needFocus: Boolean) {
        mItemAdapterListener.setNeedFocus(needFocus)
    }

    fun getPosition(viewHolder: Presenter.ViewHolder?): Int {
        // A null argument throws NullPointerException because of !!.
        return mItemAdapterListener.getPosition(viewHolder!!)
    }

    fun getItem(position: Int): Any? {
        // Guards the range 0 until size; anything outside it, such as -1, returns null.
        return if (position >= 0 && position < mArrayObjectAdapter.size()) mArrayObjectAdapter.get(
            position
        ) else null
    }

    fun getPositionObject(obj: Any?): Int {
        return try {
            // Null is looked up as well and matches the first null item, and an absent object
            // gives -1; only Exception subclasses are caught here, not Errors.
            mArrayObjectAdapter.indexOf(obj)
        } catch (e: Exception) {
            -1
        }
    }

    fun setData(data: Collection<Any?>?) {
        // Null keeps the current items; an empty collection clears them.
        if (data == null) {
            return
        }
        try {
            // Full replacement with one clear and one insert at 0; exceptions from either step are
            // ignored.
            mArrayObjectAdapter.clear()
            mArrayObjectAdapter.addAll(0, data)
        } catch (e: Throwable) {
        }
    }

    open fun setItems(itemList: List<Any?>, callback: DiffCallback<*>?) {
        // With a non-null callback the object adapter diffs the old and new lists and sends
        // fine-grained change notifications; with null it swaps the items and reports one full
        // change.
        mArrayObjectAdapter.setItems(itemList, callback);
    }

    // 找到下标
    fun indexOfFirst(predicate: (Any) -> Boolean): Int {
        // Linear scan in list order that stops at the first match; for items [a, b, b] and a
        // predicate matching b this returns 1, and no match returns -1.
        for (i in 0 until mArrayObjectAdapter.size()) {
            val item = mArrayObjectAdapter.get(i)
            if (predicate(item)) {
                return i
            }
        }
        return -1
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
     * Returns a selector rather than one presenter, so the object adapter can choose a presenter
     * for each item.
     */
    protected abstract fun createPresenter(): PresenterSelector
}
