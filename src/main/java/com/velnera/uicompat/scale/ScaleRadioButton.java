/*
 * A radio button that passes every text size through ScaleCalculator.scaleTextSize and joins the
 * skin-support library through four helpers: background, compound button, text and width. Each
 * constructor lets the platform set up the button, re-applies its current text size so the
 * inflated size is scaled, then builds the helpers in initSkin. Setters for background, button
 * drawable, text appearance and compound drawables call the platform first and then tell the
 * matching helper the resource id. applySkin later re-applies background, button drawable and text
 * through those helpers, and applySkinWidth the width.
 */
package com.velnera.uicompat.scale;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatRadioButton;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatCompoundButtonHelper;
import skin.support.widget.SkinCompatSupportable;
import skin.support.widget.SkinCompatTextHelper;
import skin.support.widget.SkinCompatWidthHelper;

public class ScaleRadioButton extends AppCompatRadioButton implements SkinCompatSupportable {

    /**
     * All four helpers are assigned in initSkin after super returns, so every setter that uses one
     * checks for null to survive calls made from the superclass constructor.
     */
    private SkinCompatBackgroundHelper mBackgroundTintHelper;
    private SkinCompatCompoundButtonHelper mCompoundButtonHelper;
    private SkinCompatTextHelper mTextHelper;
    private SkinCompatWidthHelper mSkinCompatWidthHelper;

    public ScaleRadioButton(Context context) {
        super(context);
        // getTextSize returns pixels, and setTextSize(float) passes them on with unit 0, so the
        // inflated size goes through scaleTextSize once; for example, a 28 px size becomes
        // scaleTextSize(28) px.
        setTextSize(getTextSize());
        initSkin(null, R.attr.radioButtonStyle);
    }

    public ScaleRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(getTextSize());
        initSkin(attrs, R.attr.radioButtonStyle);
    }

    public ScaleRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextSize(getTextSize());
        initSkin(attrs, defStyleAttr);
    }

    /**
     * Takes size in pixels, unlike the platform TextView default, so callers passing sp get it
     * treated as px.
     */
    public void setTextSize(float size) {
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX
        setTextSize(0, size);
    }

    public void setTextSize(int unit, float size) {
        // The size is scaled whatever the unit is, and the platform then converts the scaled value
        // in that unit.
        float f = ScaleCalculator.getInstance().scaleTextSize(size);
        super.setTextSize(unit, f);
    }

    public void setButtonDrawable(int resId) {
        // The helper records resId so a skin change can reload the button drawable by resource id.
        super.setButtonDrawable(resId);
        if (this.mCompoundButtonHelper != null)
            this.mCompoundButtonHelper.setButtonDrawable(resId);
    }

    /**
     * Keeps the text helper told about every text appearance, so skinned text colors can be
     * reloaded by resource id.
     */
    public void setTextAppearance(int resId) {
        // From API 23 the platform two-argument form calls back into this one, so use super here.
        if (Build.VERSION.SDK_INT >= 23) {
            super.setTextAppearance(resId);
            if (this.mTextHelper != null)
                this.mTextHelper.onSetTextAppearance(getContext(), resId);
        } else {
            // Routes to the two-argument form so the text helper is notified on older API levels.
            setTextAppearance(getContext(), resId);
        }
    }

    /**
     * Passes the caller's context to the helper rather than getContext, so the appearance resolves
     * in the same context as the platform call.
     */
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (this.mTextHelper != null)
            this.mTextHelper.onSetTextAppearance(context, resId);
    }

    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        // The helper records the four ids so the compound drawables can be reloaded on skin
        // change; the relative form keeps start and end, which follow layout direction.
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        if (this.mTextHelper != null)
            this.mTextHelper.onSetCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        if (this.mTextHelper != null)
            this.mTextHelper.onSetCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setBackgroundResource(int resId) {
        // Platform first, then the helper records resId; skipped during the superclass constructor
        // when the helper is still null.
        super.setBackgroundResource(resId);
        if (this.mBackgroundTintHelper != null) {
            this.mBackgroundTintHelper.onSetBackgroundResource(resId);
        }
    }

    /**
     * Re-applies background, button drawable and text in that order; each is skipped while its
     * helper is null.
     */
    public void applySkin() {
        if (this.mBackgroundTintHelper != null)
            this.mBackgroundTintHelper.applySkin();
        if (this.mCompoundButtonHelper != null)
            this.mCompoundButtonHelper.applySkin();
        if (this.mTextHelper != null)
            this.mTextHelper.applySkin();
    }

    public void applySkinWidth() {
        if (this.mSkinCompatWidthHelper != null)
            this.mSkinCompatWidthHelper.applySkin();
    }

    /**
     * The text helper comes from SkinCompatTextHelper.create rather than a constructor; every
     * helper reads the same attrs and defStyleAttr, with radioButtonStyle as the default for the
     * shorter constructors.
     */
    private void initSkin(AttributeSet attrs, int defStyleAttr) {
        this.mCompoundButtonHelper = new SkinCompatCompoundButtonHelper(this);
        this.mCompoundButtonHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mBackgroundTintHelper = new SkinCompatBackgroundHelper(this);
        this.mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mTextHelper = SkinCompatTextHelper.create(this);
        this.mTextHelper.loadFromAttributes(attrs, defStyleAttr);
        this.mSkinCompatWidthHelper = new SkinCompatWidthHelper(this);
        this.mSkinCompatWidthHelper.loadFromAttributes(attrs, defStyleAttr);
    }
}
