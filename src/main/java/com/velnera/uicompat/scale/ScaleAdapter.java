/*
 * BaseAdapter base class whose getView delegates to the subclass's getScaleView and passes each
 * newly created row through ScaleCalculator.scaleView before returning it.
 */
package com.velnera.uicompat.scale;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ScaleAdapter extends BaseAdapter {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only freshly created views are scaled; recycled ones already were
        boolean newView = (convertView == null);
        View view = getScaleView(position, convertView, parent);
        if (newView) {
            ScaleCalculator.getInstance().scaleView(view);
        }
        return view;
    }

    /**
     * Subclasses build or rebind the row here as in a plain getView, without scaling it
     * themselves.
     */
    public abstract View getScaleView(int position, View convertView, ViewGroup parent);
}
