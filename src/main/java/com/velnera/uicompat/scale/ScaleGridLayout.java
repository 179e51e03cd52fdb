/*
 * A GridLayout that joins the skin-support library and, once inflated from XML, passes itself to
 * ScaleCalculator's scaleViewGroup. Each constructor first lets GridLayout read its attributes,
 * then initSkin gives the same attributes and default style to a background helper and a width
 * helper. Later, applySkin re-applies the background through the first helper and applySkinWidth
 * re-applies the width through the second.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;

import androidx.gridlayout.widget.GridLayout;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleGridLayout extends GridLayout implements SkinCompatSupportable {
    /**
     * Assigned in initSkin only after the superclass constructor returns, so it is still null if
     * GridLayout's constructor calls an override such as setBackgroundResource; the null checks
     * guard that window.
     */
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleGridLayout(Context context) {
        super(context);
        initSkin(null, 0);
    }

    public ScaleGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, 0);
    }

    public ScaleGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSkin(attrs, defStyleAttr);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after all inflated children have been added, so scaleViewGroup receives the full
        // subtree rather than an empty grid.
        ScaleCalculator.getInstance().scaleViewGroup(this);
    }

    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (this.mBackgroundTintHelper != null)
            this.mBackgroundTintHelper.onSetBackgroundResource(resId);
    }

    public void applySkin() {
        if (this.mBackgroundTintHelper != null)
            this.mBackgroundTintHelper.applySkin();
    }

    public void applySkinWidth() {
        if (this.mSkinCompatWidthHelper != null)
            this.mSkinCompatWidthHelper.applySkin();
    }

    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
