/*
 * A RelativeLayout that joins the skin-support library and, once inflated from XML, hands itself
 * to ScaleCalculator's scaleViewGroup. All three constructors let RelativeLayout handle the
 * attributes first, then pass them to initSkin, which builds a background helper and a width
 * helper. applySkin and applySkinWidth re-apply background and width through those helpers.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleRelativeLayout extends RelativeLayout implements SkinCompatSupportable {
    /**
     * Null between the superclass constructor and initSkin; applySkinWidth is a no-op in that
     * state.
     */
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleRelativeLayout(Context context) {
        super(context);
        initSkin(null, 0);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSkin(attrs, defStyleAttr);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, 0);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // All children exist at this point, so scaleViewGroup works on the finished hierarchy.
        ScaleCalculator.getInstance().scaleViewGroup(this);
    }

    public void setBackgroundResource(int resId) {
        // The helper is told the new resId so that, when the skin changes, it reloads this
        // background instead of the one from XML.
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
     * defStyleAttr is 0 unless the three-argument constructor supplied one.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
