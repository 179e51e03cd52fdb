/*
 * Supplies per-item spans, start positions and spacing to ModuleLayoutManager through the
 * protected getters it overrides. Spans come from an optional IItemPlace list indexed by item
 * position. Any index outside that list, or a missing list, falls back to a one-by-one span
 * starting at 0. Setters only store values.
 */
package com.velnera.tvrecyclerview;

import java.util.List;

public class TvGridLayoutManager extends ModuleLayoutManager
{
    private List<IItemPlace> mItemPlaces;
    private int mRowSpacing = 0;
    private int mColumnSpacing = 0;
    private int mScalePadding = 0;

    /**
     * Both spacings stay 0 until the setters are called.
     */
    public TvGridLayoutManager(int spanCount, int orientation )
    {
        super(spanCount,orientation ) ;
    }

    /**
     * The values are also kept here because getRowSpacing and getColumnSpacing return these
     * fields.
     */
    public TvGridLayoutManager(int spanCount, int orientation ,int rowSpacing,int columnSpacing) {
        super(spanCount,orientation,rowSpacing,columnSpacing);
        mRowSpacing = rowSpacing;
        mColumnSpacing = columnSpacing;
    }


    /**
     * The list is stored by reference, so later edits to it change the spans reported.
     */
    public void setItemPlaces(List<IItemPlace> itemPlaces) {
        mItemPlaces = itemPlaces;
    }

    public void setColumnSpacing(int columnSpacing)
    {
        mColumnSpacing = columnSpacing ;
    }
    public void setRowSpacing(int rowSpacing)
    {
        mRowSpacing = rowSpacing ;
    }

    public void setScalePadding(int scalePadding) {
        mScalePadding = scalePadding;
    }

    @Override
    protected int getRowSpacing() {
        return mRowSpacing;
    }

    @Override
    protected int getColumnSpacing() {
        return mColumnSpacing;
    }

    @Override
    protected int getItemColumnSize(int index) {
        // With three places, index 5 falls through and returns 1.
        if(mItemPlaces != null && index >= 0 && index < mItemPlaces.size() ) {
            return mItemPlaces.get(index).getItemColumnSize();
        }else {
            return 1;
        }
    }

    @Override
    protected int getItemRowSize(int index) {
        if(mItemPlaces != null && index >= 0 && index < mItemPlaces.size() ) {
            return mItemPlaces.get(index).getItemRowSize();
        }else {
            return 1;
        }
    }

    @Override
    protected int getItemStartIndex(int index){
        if(mItemPlaces != null && index >= 0 && index < mItemPlaces.size() ) {
            return mItemPlaces.get(index).getItemStartIndex();
        }else {
            // Items without a place report a start index of 0.
            return 0;
        }
    }

    @Override
    protected int getScalePadding() {
        return mScalePadding;
    }
}
