/*
 * A presenter whose behaviour is supplied by stored lambdas, which the presenter calls as the list
 * creates and binds rows. onCreateViewHolder builds the holder and attaches the created, click,
 * child-click and focus handlers once per holder. onBindViewHolder stores the item in the holder's
 * model before calling the bind lambda, so the lambda reads the current item through the holder.
 * Configure the presenter before the list creates rows: handlers are captured when a holder is
 * made, so a lambda set later reaches only holders created after that.
 */
package com.cytavel.lib.brv.leanback

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.leanback.widget.Presenter

/**
 * A presenter configured with lambdas. Rows come from [itemCreate], else [itemViewCreate], else
 * the layout given to the constructor.
 */
open class RvalPresenter() : Presenter() {

    @LayoutRes
    private var layout = 0

    /**
     * Inflated only when neither itemCreate nor itemViewCreate has been given.
     */
    constructor(@LayoutRes layout: Int) : this() {
        this.layout = layout
    }

    private var create: ((ViewGroup) -> RvalViewHolder)? = null
    private var viewCreate: ((ViewGroup) -> View)? = null
    private var created: (RvalViewHolder.(RvalViewHolder) -> Unit)? = null
    private var bind: (RvalViewHolder.() -> Unit)? = null
    private var bindPayloads: (RvalViewHolder.(List<Any>?) -> Unit)? = null
    private var click: (RvalViewHolder.(View) -> Unit)? = null
    private var focusChanged: (RvalViewHolder.(View, Boolean) -> Unit)? = null
    /**
     * Keyed by view id; registering the same id again replaces the earlier handler.
     */
    private val childClicks = SparseArray<RvalViewHolder.(View) -> Unit>()

    /**
     * Read by [rvalSingle], which selects this position in a leanback grid; -1 selects nothing.
     */
    var defaultFocusedAdapterPosition = -1
        private set

    /**
     * rvalSingle reads the position only once, so set it before calling rvalSingle.
     */
    fun setDefaultFocusedAdapterPosition(position: Int) {
        defaultFocusedAdapterPosition = position
    }

    /**
     * Takes precedence over itemViewCreate and the constructor's layout.
     */
    fun itemCreate(block: (ViewGroup) -> RvalViewHolder) {
        create = block
    }

    fun itemViewCreate(block: (ViewGroup) -> View) {
        viewCreate = block
    }

    /**
     * Runs once per holder, right after creation and before any bind, so model is still null here.
     */
    fun itemCreated(block: RvalViewHolder.(RvalViewHolder) -> Unit) {
        created = block
    }

    /**
     * Both itemBind overloads write the same slot, so whichever is called last is the one used.
     */
    fun itemBind(block: RvalViewHolder.() -> Unit) {
        bind = block
    }

    /**
     * Same as the other itemBind, for lambdas that name the holder.
     */
    @JvmName("itemBindHolder")
    fun <R> itemBind(block: RvalViewHolder.(RvalViewHolder) -> R) {
        // The holder is passed as both receiver and argument; the lambda's result is discarded.
        bind = { block(this, this) }
    }

    /**
     * Used instead of itemBind when a bind carries payloads.
     */
    fun itemBindPayloads(block: RvalViewHolder.(List<Any>?) -> Unit) {
        bindPayloads = block
    }

    fun itemClick(block: RvalViewHolder.(View) -> Unit) {
        click = block
    }

    @JvmName("itemClickHolder")
    fun itemClick(block: RvalViewHolder.(RvalViewHolder, View) -> Unit) {
        // The holder is passed both as receiver and as the first argument.
        click = { v -> block(this, this, v) }
    }

    fun itemChildClick(@IdRes id: Int, block: RvalViewHolder.(View) -> Unit) {
        childClicks.put(id, block)
    }

    fun itemFocusChanged(block: RvalViewHolder.(View, Boolean) -> Unit) {
        focusChanged = block
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val holder = create?.invoke(parent)
            ?: viewCreate?.let { RvalViewHolder(it(parent)) }
            ?: RvalViewHolder(parent, layout, false)
        created?.invoke(holder, holder)
        // The handler captures the holder rather than an item, so a click sees the model of the
        // latest bind.
        click?.let { block -> holder.view.setOnClickListener { block(holder, it) } }
        // Every registered id must exist in each row's view; a missing id gives a null view and
        // fails here, when the row is created.
        for (i in 0 until childClicks.size()) {
            val block = childClicks.valueAt(i)
            holder.getView<View>(childClicks.keyAt(i)).setOnClickListener { block(holder, it) }
        }
        focusChanged?.let { block ->
            holder.view.setOnFocusChangeListener { v, hasFocus -> block(holder, v, hasFocus) }
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        (viewHolder as RvalViewHolder).model = item
        // The model is set first so that the bind lambda reads this item.
        bind?.invoke(viewHolder)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?, payloads: List<Any>?) {
        val block = bindPayloads
        // Falls back to a full bind when there is no payload lambda or the payloads are null or
        // empty. For example, with itemBindPayloads set, a bind with an empty list still runs the
        // itemBind lambda.
        if (block == null || payloads.isNullOrEmpty()) {
            onBindViewHolder(viewHolder, item)
            return
        }
        (viewHolder as RvalViewHolder).model = item
        // In this case the plain bind lambda is not called.
        block(viewHolder, payloads)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}
