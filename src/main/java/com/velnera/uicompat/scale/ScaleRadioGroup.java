/*
 * A RadioGroup that joins the skin-support library and, once inflated, passes itself to
 * ScaleCalculator's scaleViewGroup. Its two constructors let RadioGroup read the attributes, then
 * initSkin builds a background helper and a width helper with default style 0. applySkin and
 * applySkinWidth later re-apply background and width through them.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleRadioGroup extends RadioGroup implements SkinCompatSupportable {
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleRadioGroup(Context context) {
        super(context);
        // Null attrs here means the helpers find nothing in XML and take only what the theme
        // gives.
        initSkin(null, 0);
    }

    public ScaleRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, 0);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the radio buttons are added as children, so scaleViewGroup handles them with
        // the group.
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

    /**
     * Called only from the two constructors, both with defStyleAttr 0.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
