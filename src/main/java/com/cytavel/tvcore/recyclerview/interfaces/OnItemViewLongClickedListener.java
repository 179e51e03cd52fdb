package com.cytavel.tvcore.recyclerview.interfaces;

import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * Long press on an item; true consumes it.
 */
public interface OnItemViewLongClickedListener {
    boolean onItemLongClicked(View containerView, int position, Presenter.ViewHolder itemViewHolder, Object item);
}
