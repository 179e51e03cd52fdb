/*
 * Re-resolves a view's size, margins and padding from dimension resources so they follow the
 * current skin. loadFromAttributes reads the resource ids behind those layout and padding
 * attributes once, stores them in fields and then calls applySkin. applySkin can be called again
 * later, and each call looks every stored id up again through SkinCompatResources.getDimen. Each
 * id first passes through the inherited checkResourceId, and a result of zero leaves that value as
 * it is.
 */
package skin.support.widget;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velnera.uicompat.R;

import skin.support.content.res.SkinCompatResources;

public class SkinCompatWidthHelper extends SkinCompatHelper {
    private static final String TAG = "SkinCompatWidthHelper";

    /**
     * Each field holds a resource id, with zero meaning no resource. An attribute given as a
     * literal such as 12dp or match_parent has no id, so getResourceId returns the default 0 and
     * that value is never reskinned.
     */
    private int mWidthId = 0;
    protected int mHeightId = 0;
    private int mMarginId = 0;
    protected int mMarginLeftId = 0;
    protected int mMarginTopId = 0;
    protected int mMarginRightId = 0;
    protected int mMarginBottomId = 0;
    private int mPaddingId = 0;
    protected int mPaddingLeftId = 0;
    protected int mPaddingTopId = 0;
    protected int mPaddingRightId = 0;
    protected int mPaddingBottomId = 0;

    /**
     * The view whose layout params and padding are rewritten; it is bound once in the constructor.
     */
    final View mView;

    public SkinCompatWidthHelper(View view) {
        this.mView = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        // Reads only the attributes in the SkinCompatWidthHelper styleable, falling back to the
        // style named by defStyleAttr. The TypedArray must be recycled once the ids have been
        // copied into fields.
        TypedArray a = mView.getContext().obtainStyledAttributes(attrs,
                R.styleable.SkinCompatWidthHelper, defStyleAttr, 0);

        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_width)) {
            mWidthId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_width, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_height)) {
            mHeightId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_height, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_margin)) {
            mMarginId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_margin, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_marginLeft)) {
            mMarginLeftId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_marginLeft, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_marginTop)) {
            mMarginTopId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_marginTop, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_marginRight)) {
            mMarginRightId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_marginRight, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_layout_marginBottom)) {
            mMarginBottomId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_layout_marginBottom, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_padding)) {
            mPaddingId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_padding, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_paddingLeft)) {
            mPaddingLeftId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_paddingLeft, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_paddingTop)) {
            mPaddingTopId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_paddingTop, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_paddingRight)) {
            mPaddingRightId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_paddingRight, 0);
        }
        if (a.hasValue(R.styleable.SkinCompatWidthHelper_android_paddingBottom)) {
            mPaddingBottomId = a.getResourceId(R.styleable.SkinCompatWidthHelper_android_paddingBottom, 0);
        }
        a.recycle();
        // Applies the ids at once. If the view has no layout params yet, this call changes nothing
        // and the stored ids wait for a later applySkin.
        applySkin();
    }

    @Override
    public void applySkin(){
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // Without layout params there is nothing to resize, and the method returns before reaching
        // the padding step as well.
        if (params==null){
            return;
        }
        mHeightId = checkResourceId(mHeightId);
        if (mHeightId != 0) {
            // The float from getDimen is cast to int, which truncates toward zero, so 10.7 px
            // becomes 10.
            params.height = (int) SkinCompatResources.getDimen(mView.getContext(), mHeightId);
        }

        mWidthId = checkResourceId(mWidthId);
        if (mWidthId != 0) {
            params.width = (int) SkinCompatResources.getDimen(mView.getContext(), mWidthId);
        }
        // Only MarginLayoutParams carry margins, so with plain LayoutParams every margin id is
        // ignored.
        if (params instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
            mMarginId = checkResourceId(mMarginId);
            // A uniform margin wins, and the per-side ids are not even checked. For example,
            // margin=8dp with marginLeft=2dp gives 8dp on all four sides.
            if (mMarginId!=0){
                int margin = (int) SkinCompatResources.getDimen(mView.getContext(), mMarginId);
                marginLayoutParams.leftMargin = margin;
                marginLayoutParams.topMargin = margin;
                marginLayoutParams.rightMargin = margin;
                marginLayoutParams.bottomMargin = margin;
            }else {
                mMarginLeftId = checkResourceId(mMarginLeftId);
                if (mMarginLeftId!=0){
                    marginLayoutParams.leftMargin = (int) SkinCompatResources.getDimen(mView.getContext(), mMarginLeftId);
                }

                mMarginRightId = checkResourceId(mMarginRightId);
                if (mMarginRightId!=0){
                    marginLayoutParams.rightMargin = (int) SkinCompatResources.getDimen(mView.getContext(), mMarginRightId);
                }

                mMarginTopId = checkResourceId(mMarginTopId);
                if (mMarginTopId!=0){
                    marginLayoutParams.topMargin = (int) SkinCompatResources.getDimen(mView.getContext(), mMarginTopId);
                }

                mMarginBottomId = checkResourceId(mMarginBottomId);
                if (mMarginBottomId!=0){
                    marginLayoutParams.bottomMargin = (int) SkinCompatResources.getDimen(mView.getContext(), mMarginBottomId);
                }
            }
        }

        // Writing the params back through setLayoutParams makes the view request a new layout with
        // the changed size and margins.
        mView.setLayoutParams(params);

        mPaddingId = checkResourceId(mPaddingId);
        // Uniform padding overrides the per-side ids in the same way the uniform margin does.
        if (mPaddingId!=0){
            int padding = (int) SkinCompatResources.getDimen(mView.getContext(), mPaddingId);
            mView.setPadding(padding,padding,padding,padding);
        }else {
            // Per-side padding starts from the view's current values, so a side with no id keeps
            // its padding. For example, setting only paddingTop to 4dp leaves the left, right and
            // bottom padding unchanged.
            int paddingLeft = mView.getPaddingLeft();
            int paddingTop = mView.getPaddingTop();
            int paddingRight = mView.getPaddingRight();
            int paddingBottom = mView.getPaddingBottom();

            mPaddingLeftId = checkResourceId(mPaddingLeftId);
            if (mPaddingLeftId!=0){
                paddingLeft = (int) SkinCompatResources.getDimen(mView.getContext(), mPaddingLeftId);
            }

            mPaddingTopId = checkResourceId(mPaddingTopId);
            if (mPaddingTopId!=0){
                paddingTop = (int) SkinCompatResources.getDimen(mView.getContext(), mPaddingTopId);
            }

            mPaddingRightId = checkResourceId(mPaddingRightId);
            if (mPaddingRightId!=0){
                paddingRight = (int) SkinCompatResources.getDimen(mView.getContext(), mPaddingRightId);
            }

            mPaddingBottomId = checkResourceId(mPaddingBottomId);
            if (mPaddingBottomId!=0){
                paddingBottom = (int) SkinCompatResources.getDimen(mView.getContext(), mPaddingBottomId);
            }
            // All four sides go through a single setPadding call, so the sides resolved from ids
            // and the sides kept from before are applied together.
            mView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

    }
}
