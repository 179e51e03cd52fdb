/*
 * An item gained or lost focus; hasFocus tells which, and position is the item's place in the
 * list.
 */
package com.cytavel.tvcore.recyclerview.interfaces;

import android.view.View;

import androidx.leanback.widget.Presenter;

public interface OnItemViewFocusedListener {
    void onItemFocusChanged(View containerView, Presenter.ViewHolder itemViewHolder, Object item, int position, boolean hasFocus);
}
