package com.velnera.uicompat.scale;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Converts sizes from the design resolution (1920x1080 unless set) to the real screen: widths by
 * the horizontal ratio, heights by the vertical one, text by the smaller of the two.
 */
public class ScaleCalculator {
    private static volatile ScaleCalculator sInstance;

    private final int mScreenWidth;
    private final int mScreenHeight;
    private int mBaseWidth = 1920;
    private int mBaseHeight = 1080;

    private ScaleCalculator(DisplayMetrics metrics) {
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    public static void init(Application application) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        sInstance = new ScaleCalculator(metrics);
    }

    /**
     * Before init, the system display metrics are used.
     */
    public static ScaleCalculator getInstance() {
        if (sInstance == null) {
            synchronized (ScaleCalculator.class) {
                if (sInstance == null) {
                    sInstance = new ScaleCalculator(Resources.getSystem().getDisplayMetrics());
                }
            }
        }
        return sInstance;
    }

    public void setBaseWidth(int baseWidth) {
        mBaseWidth = baseWidth;
    }

    public void setBaseHeight(int baseHeight) {
        mBaseHeight = baseHeight;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int scaleWidth(int px) {
        return Math.round(px * (float) mScreenWidth / mBaseWidth);
    }

    public int scaleHeight(int px) {
        return Math.round(px * (float) mScreenHeight / mBaseHeight);
    }

    public float scaleTextSize(float size) {
        return size * Math.min((float) mScreenWidth / mBaseWidth, (float) mScreenHeight / mBaseHeight);
    }

    public int scaleTextSize(int size) {
        return Math.round(scaleTextSize((float) size));
    }

    /**
     * Scales the view's fixed width and height, its margins and its padding. Text sizes are left to
     * the Scale* text views, and children to their Scale* parent.
     */
    public void scaleView(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
            if (params.width > 0) {
                params.width = scaleWidth(params.width);
            }
            if (params.height > 0) {
                params.height = scaleHeight(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                int start = margins.getMarginStart();
                int end = margins.getMarginEnd();
                margins.leftMargin = scaleWidth(margins.leftMargin);
                margins.rightMargin = scaleWidth(margins.rightMargin);
                margins.topMargin = scaleHeight(margins.topMargin);
                margins.bottomMargin = scaleHeight(margins.bottomMargin);
                if (margins.isMarginRelative()) {
                    margins.setMarginStart(scaleWidth(start));
                    margins.setMarginEnd(scaleWidth(end));
                }
            }
        }
        view.setPaddingRelative(scaleWidth(view.getPaddingStart()), scaleHeight(view.getPaddingTop()),
                scaleWidth(view.getPaddingEnd()), scaleHeight(view.getPaddingBottom()));
    }

    /**
     * Scales each direct child; a child that is a Scale* layout has already scaled its own.
     */
    public void scaleViewGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            scaleView(group.getChildAt(i));
        }
    }
}
