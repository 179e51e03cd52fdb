// Stand-in for skin.support.widget.SkinCompatTextHelper of the modified Android-skin-support fork
// (not served): keeps the text colours and compound drawables of a TextView and sets them again.
package skin.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import skin.support.content.res.SkinCompatResources;

public class SkinCompatTextHelper extends SkinCompatHelper {
    private static final int[] TEXT_ATTRS = {android.R.attr.textColor, android.R.attr.textColorHint};

    private final TextView mView;
    private int mTextColorResId = INVALID_ID;
    private int mTextColorHintResId = INVALID_ID;
    /** left, top, right, bottom; or start, top, end, bottom when mRelative. */
    private final int[] mDrawableResIds = new int[4];
    private boolean mRelative;

    private SkinCompatTextHelper(TextView view) {
        mView = view;
    }

    public static SkinCompatTextHelper create(TextView textView) {
        return new SkinCompatTextHelper(textView);
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = mView.getContext().obtainStyledAttributes(attrs, TEXT_ATTRS, defStyleAttr, 0);
        mTextColorResId = a.getResourceId(0, INVALID_ID);
        mTextColorHintResId = a.getResourceId(1, INVALID_ID);
        a.recycle();
        // Attribute arrays must be in ascending id order: top, bottom, left, right.
        a = mView.getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.drawableTop,
                android.R.attr.drawableBottom, android.R.attr.drawableLeft, android.R.attr.drawableRight},
                defStyleAttr, 0);
        mDrawableResIds[1] = a.getResourceId(0, INVALID_ID);
        mDrawableResIds[3] = a.getResourceId(1, INVALID_ID);
        mDrawableResIds[0] = a.getResourceId(2, INVALID_ID);
        mDrawableResIds[2] = a.getResourceId(3, INVALID_ID);
        a.recycle();
    }

    public void onSetTextAppearance(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, TEXT_ATTRS);
        if (a.hasValue(0)) {
            mTextColorResId = a.getResourceId(0, INVALID_ID);
        }
        if (a.hasValue(1)) {
            mTextColorHintResId = a.getResourceId(1, INVALID_ID);
        }
        a.recycle();
    }

    public void onSetCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        setDrawableIds(false, left, top, right, bottom);
    }

    public void onSetCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        setDrawableIds(true, start, top, end, bottom);
    }

    private void setDrawableIds(boolean relative, int first, int top, int last, int bottom) {
        mRelative = relative;
        mDrawableResIds[0] = first;
        mDrawableResIds[1] = top;
        mDrawableResIds[2] = last;
        mDrawableResIds[3] = bottom;
    }

    @Override
    public void applySkin() {
        Context context = mView.getContext();
        mTextColorResId = checkResourceId(mTextColorResId);
        if (mTextColorResId != INVALID_ID) {
            mView.setTextColor(SkinCompatResources.getColorStateList(context, mTextColorResId));
        }
        mTextColorHintResId = checkResourceId(mTextColorHintResId);
        if (mTextColorHintResId != INVALID_ID) {
            mView.setHintTextColor(SkinCompatResources.getColorStateList(context, mTextColorHintResId));
        }
        boolean any = false;
        Drawable[] drawables = new Drawable[4];
        for (int i = 0; i < 4; i++) {
            mDrawableResIds[i] = checkResourceId(mDrawableResIds[i]);
            if (mDrawableResIds[i] != INVALID_ID) {
                drawables[i] = SkinCompatResources.getDrawable(context, mDrawableResIds[i]);
                any = true;
            }
        }
        if (!any) {
            return;
        }
        // The Drawable overloads, so the view's resource-id overrides are not entered again.
        if (mRelative) {
            mView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        } else {
            mView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }
}
