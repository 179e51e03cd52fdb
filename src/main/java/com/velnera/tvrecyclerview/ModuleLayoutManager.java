/*
 * Positions every item from its start cell and its row and column spans, then records how far the
 * content reaches along the scroll axis. Scrolling never lays out again; it only moves the
 * children already placed. mScrollOffset and mContentLength are shared by layout and scrolling.
 * mContentLength is 0 until onLayoutChildren has run, so scrollBy cannot move before the first
 * layout.
 */
package com.velnera.tvrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid of square cells, spanCount cells across the orientation (rows when HORIZONTAL, columns when
 * VERTICAL), scrolling along it. Cells are numbered along the span first: when HORIZONTAL, cell i
 * is at row i % spanCount, column i / spanCount. Each item starts at a cell and spans a number of
 * rows and columns, given by the subclass. All items are laid out.
 */
public abstract class ModuleLayoutManager extends RecyclerView.LayoutManager {
    private final int mSpanCount;
    private final int mOrientation;
    private final int mRowSpacing;
    private final int mColumnSpacing;
    /**
     * Distance scrolled along the orientation, kept between 0 and mContentLength minus the visible
     * length.
     */
    private int mScrollOffset;
    /**
     * Extent of the laid-out items along the scroll axis, including the leading and trailing
     * padding.
     */
    private int mContentLength;

    public ModuleLayoutManager(int spanCount, int orientation) {
        this(spanCount, orientation, 0, 0);
    }

    public ModuleLayoutManager(int spanCount, int orientation, int rowSpacing, int columnSpacing) {
        mSpanCount = spanCount;
        mOrientation = orientation;
        mRowSpacing = rowSpacing;
        mColumnSpacing = columnSpacing;
    }

    protected int getRowSpacing() {
        return mRowSpacing;
    }

    protected int getColumnSpacing() {
        return mColumnSpacing;
    }

    /**
     * Room kept around the grid, e.g. for an item that grows when focused.
     */
    protected int getScalePadding() {
        return 0;
    }

    protected abstract int getItemColumnSize(int index);

    protected abstract int getItemRowSize(int index);

    protected abstract int getItemStartIndex(int index);

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == RecyclerView.VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        boolean horizontal = canScrollHorizontally();
        int pad = getScalePadding();
        int rowSpacing = getRowSpacing();
        int columnSpacing = getColumnSpacing();
        int across = horizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        int spacing = horizontal ? rowSpacing : columnSpacing;
        // Cell size across the span. For example, a height of 1080, no padding, spanCount 4 and
        // spacing 20 give (1080 - 3 * 20) / 4 = 255. The result is floored at 0 when the padding
        // and gaps take more room than there is.
        int cell = Math.max(0, (across - 2 * pad - (mSpanCount - 1) * spacing) / mSpanCount);
        int end = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            int start = getItemStartIndex(i);
            // When HORIZONTAL with spanCount 4, start cell 5 goes to row 1, column 1. When
            // VERTICAL, row and column swap roles.
            int row = horizontal ? start % mSpanCount : start / mSpanCount;
            int column = horizontal ? start / mSpanCount : start % mSpanCount;
            int left = getPaddingLeft() + pad + column * (cell + columnSpacing);
            int top = getPaddingTop() + pad + row * (cell + rowSpacing);
            // A span includes the gaps inside it, so 2 columns of 255 with spacing 20 are 530
            // wide.
            int width = getItemColumnSize(i) * cell + (getItemColumnSize(i) - 1) * columnSpacing;
            int height = getItemRowSize(i) * cell + (getItemRowSize(i) - 1) * rowSpacing;
            // Measured before the scroll offset is subtracted, so end is in unscrolled
            // coordinates.
            end = Math.max(end, horizontal ? left + width : top + height);

            View view = recycler.getViewForPosition(i);
            addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            // Subtracting the current offset keeps the scroll position across a fresh layout.
            if (horizontal) {
                left -= mScrollOffset;
            } else {
                top -= mScrollOffset;
            }
            layoutDecorated(view, left, top, left + width, top + height);
        }
        // The trailing scale padding and view padding mirror the leading ones already added into
        // left and top.
        mContentLength = end + pad + (horizontal ? getPaddingRight() : getPaddingBottom());
        // Data or size changes can leave the old offset past the new end.
        int over = mScrollOffset - Math.max(0, mContentLength - visibleLength());
        if (over > 0) {
            scrollBy(-over);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy);
    }

    private int visibleLength() {
        return canScrollHorizontally() ? getWidth() : getHeight();
    }

    private int scrollBy(int delta) {
        // When the content is shorter than the view, max is 0 and no scrolling happens.
        int max = Math.max(0, mContentLength - visibleLength());
        int target = Math.min(max, Math.max(0, mScrollOffset + delta));
        // Returns what was actually moved after clamping, which is less than delta at either end.
        int moved = target - mScrollOffset;
        mScrollOffset = target;
        if (canScrollHorizontally()) {
            // Children move opposite to the offset: scrolling forward by 10 shifts them back by
            // 10.
            offsetChildrenHorizontal(-moved);
        } else {
            offsetChildrenVertical(-moved);
        }
        return moved;
    }
}
