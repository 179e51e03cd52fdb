/*
 * Wraps a row view, keeps the item of the latest bind and looks up child views by id. The setters
 * go through getViewOrNull, so an id that is missing from the row leaves them doing nothing.
 */
package com.cytavel.lib.brv.leanback

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.leanback.widget.Presenter

/**
 * Holder of an [RvalPresenter] row. [model] is the item of the last bind.
 */
open class RvalViewHolder(view: View) : Presenter.ViewHolder(view) {

    /**
     * Inflates against parent so the view gets the parent's layout params; pass attach = false
     * when the list attaches the view itself.
     */
    constructor(parent: ViewGroup, @LayoutRes layout: Int, attach: Boolean) :
            this(LayoutInflater.from(parent.context).inflate(layout, parent, attach))

    var model: Any? = null
        internal set

    /**
     * The cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmName("getModelAs")
    fun <T> getModel(): T = model as T

    /**
     * Each call searches the view tree again; nothing is cached.
     */
    fun <T : View> getView(@IdRes id: Int): T = view.findViewById(id)

    @JvmName("getAnyView")
    fun getView(@IdRes id: Int): View = view.findViewById(id)

    fun <T : View> getViewOrNull(@IdRes id: Int): T? = view.findViewById(id)

    @JvmName("getAnyViewOrNull")
    fun getViewOrNull(@IdRes id: Int): View? = view.findViewById(id)

    fun setText(@IdRes id: Int, text: CharSequence?) {
        getViewOrNull<TextView>(id)?.text = text
    }

    /**
     * Empty or null text hides the view; any other text shows it.
     */
    fun setTextOrGone(@IdRes id: Int, text: CharSequence?) {
        getViewOrNull<TextView>(id)?.apply {
            this.text = text
            // The text is stored even when the view is hidden.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    fun setVisibleOrNot(@IdRes id: Int, visible: Boolean) {
        getViewOrNull<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
