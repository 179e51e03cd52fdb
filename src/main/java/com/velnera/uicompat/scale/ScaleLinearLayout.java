/*
 * A LinearLayout that joins the skin-support library and, after inflation, gives itself to
 * ScaleCalculator's scaleViewGroup. The constructors forward their attributes to initSkin, which
 * builds a background helper and a width helper. applySkin re-applies the background and
 * applySkinWidth the width. setBackgroundResource keeps the background helper in step with
 * backgrounds changed in code.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleLinearLayout extends LinearLayout implements SkinCompatSupportable {
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    /**
     * Like the background helper, null until initSkin runs, which is why applySkinWidth checks it.
     */
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleLinearLayout(Context context) {
        super(context);
        initSkin(null, 0);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, 0);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSkin(attrs, defStyleAttr);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // super.onFinishInflate runs first so the platform finishes its own inflation work before
        // scaleViewGroup walks the children.
        ScaleCalculator.getInstance().scaleViewGroup(this);
    }

    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        // Skipped while the LinearLayout constructor is still running, since the helper is not yet
        // assigned.
        if (this.mBackgroundTintHelper != null) {
            this.mBackgroundTintHelper.onSetBackgroundResource(resId);
        }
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
     * Background helper before width helper; each reads the same attrs and defStyleAttr, with null
     * attrs when the view is built in code.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
