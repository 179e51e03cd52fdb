/*
 * Button that sends every text size it is given through ScaleCalculator.scaleTextSize, and that
 * supports skinning through helpers for the background, the text and its drawables, and the width.
 * Each constructor rescales the size the base class loaded, then builds the helpers. The setters
 * the helpers track forward the new resource to them, so a later applySkin reapplies the skinned
 * value. ScaleCalculator must already be set up, as UICompatManager.useAutoScale does.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatTextHelper;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleButton extends Button implements SkinCompatSupportable {
    private SkinCompatTextHelper mTextHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;
    private SkinCompatBackgroundHelper mBackgroundTintHelper;

    public ScaleButton(Context context) {
        super(context);
        // getTextSize returns pixels, so going through setTextSize(float) applies the scaled value
        // in pixel units.
        setTextSize(getTextSize());
        initSkin(null, android.R.attr.buttonStyle);
    }

    public ScaleButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setTextSize(getTextSize());
        initSkin(attributeSet, android.R.attr.buttonStyle);
    }

    public ScaleButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setTextSize(getTextSize());
        initSkin(attributeSet, defStyle);
    }

    @Override
    public void setTextSize(float size) {
        // Unitless sizes are treated as pixels here, not as Button's default scaled pixels, so 20
        // becomes scaleTextSize(20) px.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Only the number is scaled and the caller's unit is kept, so a size given in sp is scaled
        // first and then converted by TextView as sp.
        super.setTextSize(unit, ScaleCalculator.getInstance().scaleTextSize(size));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // The helpers are created in initSkin after super() returns, so this check covers calls
        // made during the base constructor.
        if (mBackgroundTintHelper != null) {
            mBackgroundTintHelper.onSetBackgroundResource(resid);
        }
    }

    @Override
    public void setTextAppearance(int resId) {
        // From API 23 the platform two-argument overload forwards here, so call the platform
        // one-argument method directly and notify the text helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.setTextAppearance(resId);
            if (mTextHelper != null) {
                mTextHelper.onSetTextAppearance(getContext(), resId);
            }
        } else {
            // Below API 23 the two-argument overload does the work and notifies the text helper
            // itself.
            this.setTextAppearance(getContext(), resId);
        }
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (mTextHelper != null) {
            mTextHelper.onSetTextAppearance(context, resId);
        }
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top,
                                                                int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        if (mTextHelper != null) {
            mTextHelper.onSetCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        if (mTextHelper != null) {
            mTextHelper.onSetCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    @Override
    public void applySkin() {
        if (mBackgroundTintHelper != null) {
            mBackgroundTintHelper.applySkin();
        }
        if (mTextHelper != null) {
            mTextHelper.applySkin();
        }
    }

    /**
     * Only the width helper reacts here; applySkin leaves it untouched.
     */
    @Override
    public void applySkinWidth() {
        if (mSkinCompatWidthHelper != null) {
            mSkinCompatWidthHelper.applySkin();
        }
    }

    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        // Each helper reads its skinnable resource ids from the attributes and default style the
        // view was built with. The no-attribute constructor passes null and the platform button
        // style.
        mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);

        // Text and drawable color tint
        mTextHelper = SkinCompatTextHelper.create(this);
        mTextHelper.loadFromAttributes(attrs, defStyleAttr);

        mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
