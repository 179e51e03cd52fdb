package com.cytavel.tvcore.recyclerview.interfaces;

import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * Key on an item, before the list's own D-pad handling; true consumes it.
 */
public interface OnItemKeyListener {
    boolean onKeyEvent(View containerView, int position, KeyEvent event, int keyCode, Presenter.ViewHolder itemViewHolder, Object item);
}
