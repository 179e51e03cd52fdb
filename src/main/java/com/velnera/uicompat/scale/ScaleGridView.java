/*
 * A GridView that joins the skin-support library and, once inflated, hands itself to
 * ScaleCalculator's scaleViewGroup. The constructors call initSkin, which loads a background
 * helper and a width helper from the view's attributes. applySkin and applySkinWidth later
 * re-apply those values. The one- and two-argument constructors give the helpers the platform
 * gridViewStyle as their default style, not 0.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleGridView extends GridView implements SkinCompatSupportable {
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleGridView(Context context) {
        super(context);
        // With no explicit style, the helpers resolve their defaults through the theme's
        // gridViewStyle, the same attribute GridView's own constructors fall back to.
        initSkin(null, android.R.attr.gridViewStyle);
    }

    public ScaleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, android.R.attr.gridViewStyle);
    }

    public ScaleGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSkin(attrs, defStyleAttr);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        ScaleCalculator.getInstance().scaleViewGroup(this);
    }

    public void setBackgroundResource(int resId) {
        // The platform call comes first; the helper then records resId so it can reload the
        // background by resource id when the skin changes. The null check covers calls made while
        // the superclass constructor runs, before initSkin.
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
