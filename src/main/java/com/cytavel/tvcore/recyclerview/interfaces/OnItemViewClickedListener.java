package com.cytavel.tvcore.recyclerview.interfaces;

import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * Click on an item; containerView is the list that holds it.
 */
public interface OnItemViewClickedListener {
    void onItemClicked(View containerView, int position, Presenter.ViewHolder itemViewHolder, Object item);
}
