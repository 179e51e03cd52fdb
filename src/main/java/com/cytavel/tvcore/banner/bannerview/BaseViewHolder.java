/*
 * Holds one inflated banner page. findViewById casts to whatever type the caller expects, so a
 * wrong type fails at the caller.
 */
package com.cytavel.tvcore.banner.bannerview;

import android.view.View;

/**
 * One banner page's view.
 */
public class BaseViewHolder<T> {

    public final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return (V) itemView.findViewById(id);
    }
}
