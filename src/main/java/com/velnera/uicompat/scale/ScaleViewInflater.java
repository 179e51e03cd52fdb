/*
 * Hooked into LayoutInflater as a factory, it swaps tags for Scale* views so those views scale
 * themselves and their children as they inflate.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.LayoutInflaterFactory;

/**
 * Inflates the platform widgets that have a Scale* counterpart as that counterpart, so layouts
 * scale without naming the Scale* classes. Other tags return null and fall through.
 */
public class ScaleViewInflater implements LayoutInflaterFactory {

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Names are matched exactly. A tag written with its package, such as
        // android.widget.TextView, is not swapped.
        switch (name) {
            case "TextView":
                // Every case uses the (context, attrs) constructor, and parent is unused.
                return new ScaleTextView(context, attrs);
            case "Button":
                return new ScaleButton(context, attrs);
            case "RadioButton":
                return new ScaleRadioButton(context, attrs);
            case "RadioGroup":
                return new ScaleRadioGroup(context, attrs);
            case "LinearLayout":
                return new ScaleLinearLayout(context, attrs);
            case "RelativeLayout":
                return new ScaleRelativeLayout(context, attrs);
            case "FrameLayout":
                return new ScaleFrameLayout(context, attrs);
            case "GridView":
                return new ScaleGridView(context, attrs);
            case "ScrollView":
                return new ScaleScrollView(context, attrs);
            case "HorizontalScrollView":
                return new ScaleHorizontalScrollView(context, attrs);
            // The AndroidX GridLayout is not a platform widget, so it appears in layouts under its
            // full class name.
            case "androidx.gridlayout.widget.GridLayout":
                return new ScaleGridLayout(context, attrs);
            default:
                // Null tells LayoutInflater to create the view itself.
                return null;
        }
    }
}
