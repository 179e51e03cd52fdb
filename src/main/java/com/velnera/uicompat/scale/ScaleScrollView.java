/*
 * A ScrollView that joins the skin-support library and, after inflation, passes itself to
 * ScaleCalculator's scaleViewGroup. Construction runs the ScrollView constructor, then initSkin,
 * which loads a background helper and a width helper from the same attributes. applySkin
 * re-applies the background and applySkinWidth the width. setBackgroundResource keeps the
 * background helper's resource id current.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleScrollView extends ScrollView implements SkinCompatSupportable {
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    /**
     * Holds the width values loaded in initSkin until applySkinWidth uses them.
     */
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleScrollView(Context context) {
        super(context);
        initSkin(null, 0);
    }

    public ScaleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSkin(attrs, 0);
    }

    public ScaleScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSkin(attrs, defStyleAttr);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the scroll content is attached, so the child is included in scaleViewGroup's
        // pass.
        ScaleCalculator.getInstance().scaleViewGroup(this);
    }

    public void setBackgroundResource(int resId) {
        // Helper update is skipped if the ScrollView constructor calls this before initSkin has
        // assigned the field.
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
     * The helpers need the finished view, so they are built only after super; null attrs comes
     * from code construction.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
