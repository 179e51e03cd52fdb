/*
 * A RecyclerView subclass whose single override, dispatchUnhandledMove, passes straight to the
 * base class, so it acts as a plain RecyclerView.
 */
package com.cytavel.lib.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ScrollObservableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    override fun dispatchUnhandledMove(focused: View?, direction: Int): Boolean {
        return super.dispatchUnhandledMove(focused, direction)
    }
}
