/*
 * RecyclerView that reorders child drawing so the focused child is painted last, on top of
 * overlapping neighbours. onDraw records the focused child's adapter position, and
 * getChildDrawingOrder asks getOrder for each drawing step, falling back to reverse order when the
 * result is out of range. getOrder swaps the focused child with the last step, keeping its index
 * in orderFocus between calls of one pass. focusIndex is only stored and returned for callers.
 */
package com.cytavel.tvcore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class OrderRecyclerView extends RecyclerView {

    private int selectIndex = 0;

    private int focusIndex = selectIndex;

    public OrderRecyclerView(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public OrderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public OrderRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the order always uses this frame's focus; a negative
        // position keeps the default order.
        selectIndex = getChildAdapterPosition(getFocusedChild());
        super.onDraw(canvas);
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int order = getOrder(childCount, i);
        // 检查越界
        if (order >= 0 && order < childCount) {
            return order;
        }
        // 倒序执行
        return childCount - 1 - i;
    }

    private int orderFocus = 0;

    /**
     * Example with 4 children and child 1 focused: steps 0 to 3 return 0, 3, 2, 1, so the focused
     * child is drawn last.
     */
    private int getOrder(int childCount, int i) {
        // 最后绘制的位置
        int lastIndex = childCount - 1;
        // 没有获得焦点的子项时按默认顺序
        if (selectIndex < 0) {
            return i;
        }
        // 获得焦点的项放到最后绘制
        if (getChildAt(i).hasFocus()) {
            // Steps come in ascending i, so this is set before i reaches lastIndex.
            orderFocus = i;
            return lastIndex;
        }
        // 最后一位与焦点项交换
        if (i == lastIndex) {
            return orderFocus;
        }

        return i;
    }
}
