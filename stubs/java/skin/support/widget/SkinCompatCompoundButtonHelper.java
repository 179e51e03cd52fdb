// Stand-in for skin.support.widget.SkinCompatCompoundButtonHelper of the modified
// Android-skin-support fork (not served): keeps the button drawable resource and sets it again.
package skin.support.widget;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import skin.support.content.res.SkinCompatResources;

public class SkinCompatCompoundButtonHelper extends SkinCompatHelper {
    private final CompoundButton mView;
    private int mButtonResId = INVALID_ID;

    public SkinCompatCompoundButtonHelper(CompoundButton view) {
        mView = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = mView.getContext().obtainStyledAttributes(attrs,
                new int[]{android.R.attr.button}, defStyleAttr, 0);
        mButtonResId = a.getResourceId(0, INVALID_ID);
        a.recycle();
    }

    public void setButtonDrawable(int resId) {
        mButtonResId = resId;
    }

    @Override
    public void applySkin() {
        mButtonResId = checkResourceId(mButtonResId);
        if (mButtonResId != INVALID_ID) {
            mView.setButtonDrawable(SkinCompatResources.getDrawable(mView.getContext(), mButtonResId));
        }
    }
}
