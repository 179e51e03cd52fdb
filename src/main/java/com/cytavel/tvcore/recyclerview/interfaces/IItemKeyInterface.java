/*
 * Lets a list accept an OnItemKeyListener for keys on its items.
 */
package com.cytavel.tvcore.recyclerview.interfaces;

public interface IItemKeyInterface {
    void setItemKeyListener(OnItemKeyListener listener);
}
