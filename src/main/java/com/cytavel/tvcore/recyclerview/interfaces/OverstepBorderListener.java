package com.cytavel.tvcore.recyclerview.interfaces;

import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * D-pad past the list's edge. overstep: 0 left, 1 up, 2 right, 3 down. True consumes the key.
 */
public interface OverstepBorderListener {
    boolean onOverstepBorder(View containerView, Presenter.ViewHolder viewHolder, int overstep);
}
