/*
 * Single-line text view whose truncation is switched by setFocus: false cuts the end with an
 * ellipsis, true scrolls the text as an endless marquee. isFocused is overridden to return that
 * same flag, because TextView only runs a marquee while it reports focus, so the text scrolls
 * without the view holding real input focus.
 */
package com.cytavel.tvcore.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velnera.uicompat.scale.ScaleTextView;

public class MarqueeView extends ScaleTextView {

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine();
    }

    /**
     * Starts false, so the view reports unfocused until setFocus(true) is called.
     */
    private boolean canFocused = false;

    public void setFocus(boolean focused) {
        this.canFocused = focused;
        if (!canFocused) {
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 makes the marquee repeat without limit.
            setMarqueeRepeatLimit(-1);
        }
    }

    @Override
    public boolean isFocused() {
        return canFocused;
    }
    
}
