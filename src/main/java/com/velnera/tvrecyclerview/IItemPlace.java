package com.velnera.tvrecyclerview;

/**
 * Where an item sits in a ModuleLayoutManager grid: its first cell and how many rows and columns
 * it spans.
 */
public interface IItemPlace {
    int getItemStartIndex();

    int getItemRowSize();

    int getItemColumnSize();
}
