/*
 * Scales the sizes, margins and padding of its direct children once inflation has added them. The
 * frame's own sizes are left to whatever scales its parent's children. Skin changes reach its
 * background and width through two helpers.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

/**
 * Frame layout that scales its inflated children and applies skin changes to its background and
 * width.
 */
public class ScaleFrameLayout extends FrameLayout implements SkinCompatSupportable {
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleFrameLayout(Context context) {
        super(context);
        initSkin(null, 0);
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, 0);
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSkin(attrs, defStyleAttr);
    }

    /**
     * By this point all inflated children are attached, so each one is scaled exactly once here.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        ScaleCalculator.getInstance().scaleViewGroup(this);
    }

    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        // The helpers are assigned only after super's constructor returns, so calls arriving
        // before then skip them.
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

    /**
     * A constructor without attributes passes null and 0, so the helpers load nothing from XML.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
