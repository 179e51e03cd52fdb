/*
 * A TextView that sends every text size set on it through ScaleCalculator's smaller
 * screen-to-design ratio. Each constructor re-sets the size the superclass read, so inflated sizes
 * are scaled too, and only then creates the skin helpers. Text appearance and compound drawable
 * calls are passed on to the text helper so a skin change can reapply them.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatTextHelper;
import skin.support.widget.SkinCompatWidthHelper;

/**
 * TextView whose text size always passes through ScaleCalculator, with background, text and width
 * skin helpers, like ScaleButton.
 */
public class ScaleTextView extends TextView implements SkinCompatSupportable {
    private SkinCompatTextHelper mTextHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;
    private SkinCompatBackgroundHelper mBackgroundTintHelper;

    public ScaleTextView(Context context) {
        super(context);
        // getTextSize is in pixels and is sent back through the scaling setter. For example, 30px
        // at base 1920x1080 on a 1280x720 screen becomes 20px.
        setTextSize(getTextSize());
        initSkin(null, android.R.attr.textViewStyle);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(getTextSize());
        initSkin(attrs, android.R.attr.textViewStyle);
    }

    public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextSize(getTextSize());
        initSkin(attrs, defStyleAttr);
    }

    @Override
    public void setTextSize(float size) {
        // As in ScaleButton, a bare size is in pixels.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The unit is kept and the number in that unit is scaled, so an sp size stays sp.
        super.setTextSize(unit, ScaleCalculator.getInstance().scaleTextSize(size));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        if (mBackgroundTintHelper != null) {
            mBackgroundTintHelper.onSetBackgroundResource(resid);
        }
    }

    @Override
    public void setTextAppearance(int resId) {
        // Before API 23 the call goes through the two-argument override, so the text helper is
        // told once either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.setTextAppearance(resId);
            // The helpers are assigned only after the superclass constructor, so calls made before
            // then skip them.
            if (mTextHelper != null) {
                mTextHelper.onSetTextAppearance(getContext(), resId);
            }
        } else {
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
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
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
        // The background is reapplied first, then the text colours and drawables.
        if (mBackgroundTintHelper != null) {
            mBackgroundTintHelper.applySkin();
        }
        if (mTextHelper != null) {
            mTextHelper.applySkin();
        }
    }

    @Override
    public void applySkinWidth() {
        if (mSkinCompatWidthHelper != null) {
            mSkinCompatWidthHelper.applySkin();
        }
    }

    /**
     * Runs after the size is scaled. With no style given, the constructors pass textViewStyle so
     * the helpers resolve the same defaults as TextView.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        mTextHelper = SkinCompatTextHelper.create(this);
        mTextHelper.loadFromAttributes(attrs, defStyleAttr);
        mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
