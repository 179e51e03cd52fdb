package com.cytavel.lib.brv.leanback

import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.RecyclerView

/**
 * Sets a new [RvalItemBridgeAdapter], configured by [block], as this list's adapter.
 */
fun RecyclerView.rval(block: RvalItemBridgeAdapter.() -> Unit): RvalItemBridgeAdapter {
    val bridge = RvalItemBridgeAdapter().apply(block)
    adapter = bridge
    return bridge
}

/**
 * The adapter set by [rval] or [rvalSingle].
 */
val RecyclerView.rval: RvalItemBridgeAdapter
    @JvmName("rvalOf") get() = adapter as RvalItemBridgeAdapter

@JvmName("getRvalOf")
fun RecyclerView.getRval(): RvalItemBridgeAdapter = rval

/**
 * T names the item type for the reader; the adapter is the same.
 */
@JvmName("getTypedRval")
fun <T> RecyclerView.getRval(): RvalItemBridgeAdapter = rval

fun getRval(recyclerView: RecyclerView): RvalItemBridgeAdapter = recyclerView.rval

/**
 * One presenter for every item. A leanback grid selects the presenter's default focused position.
 */
fun RecyclerView.rvalSingle(presenter: RvalPresenter): RvalItemBridgeAdapter {
    val bridge = rval { addClassPresenter(Any::class.java, presenter) }
    if (this is BaseGridView && presenter.defaultFocusedAdapterPosition >= 0) {
        selectedPosition = presenter.defaultFocusedAdapterPosition
    }
    return bridge
}

@JvmName("rvalSingleTyped")
fun <T> RecyclerView.rvalSingle(presenter: RvalPresenter): RvalItemBridgeAdapter = rvalSingle(presenter)
