/*
 * Lets a list accept click, long-press, focus and touch-click listeners. Touch clicks use the same
 * listener type as plain clicks.
 */
package com.cytavel.tvcore.recyclerview.interfaces;

public interface IClickFocusInterface {
    void setOnItemViewClickedListener(OnItemViewClickedListener listener);

    void setOnItemViewLongClickedListener(OnItemViewLongClickedListener listener);

    void setOnItemViewFocusedListener(OnItemViewFocusedListener listener);

    void setOnItemViewTouchClickListener(OnItemViewClickedListener listener);
}
