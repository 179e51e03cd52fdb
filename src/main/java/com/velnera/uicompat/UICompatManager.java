/*
 * Process-wide entry point that, on the first init, creates and initialises the SkinManager and
 * hands it with the application to ActivityLifecycle. It also holds the ordered list of
 * LayoutInflaterFactory objects that InflaterFactoryDelegate consults for each view. The
 * builder-style methods append to that list, so they must be called before the views they should
 * affect are inflated.
 */
package com.velnera.uicompat;

import android.app.Application;

import androidx.core.view.LayoutInflaterFactory;

import com.velnera.uicompat.scale.ScaleCalculator;
import com.velnera.uicompat.scale.ScaleViewInflater;

import java.util.ArrayList;
import java.util.List;

import skin.support.SkinManager;

public final class UICompatManager {

    /**
     * Declared volatile so the double-checked locking in init publishes a fully constructed
     * instance to other threads.
     */
    private static volatile UICompatManager sInstance;
    private Application mApp;
    private SkinManager mSkinManager;
    private static List<LayoutInflaterFactory> mInflaters;

    private UICompatManager(Application application) {
        this.mApp = application;
        mSkinManager = new SkinManager(mApp);
        mSkinManager.init(mApp);
        mInflaters = new ArrayList<>();

        ActivityLifecycle activityLifecycle = ActivityLifecycle.attachApp(mApp);
        activityLifecycle.resetApplicationContextInflateFactory(mApp, mSkinManager);
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their argument.
     * getInstance returns null until this has run.
     */
    public static UICompatManager init(Application application) {
        if (sInstance == null) {
            synchronized (UICompatManager.class) {
                if (sInstance == null) {
                    sInstance = new UICompatManager(application);
                }
            }
        }

        return sInstance;
    }

    public static UICompatManager getInstance() {
        return sInstance;
    }

    public Application getApp() {
        return mApp;
    }

    public SkinManager getSkinManager() {
        return mSkinManager;
    }

    public UICompatManager useAutoScale() {
        ScaleCalculator.init(mApp);
        // Calling this more than once adds another ScaleViewInflater, which is only reached if an
        // earlier one returns null.
        mInflaters.add(new ScaleViewInflater());
        return this;
    }

    public UICompatManager useAutoScale(int baseWidth, int baseHeight) {
        ScaleCalculator.init(mApp);
        ScaleCalculator.getInstance().setBaseWidth(baseWidth);
        ScaleCalculator.getInstance().setBaseHeight(baseHeight);
        mInflaters.add(new ScaleViewInflater());
        return this;
    }

    public UICompatManager addInflater(LayoutInflaterFactory inflater) {
        mInflaters.add(inflater);
        return this;
    }

    public List<LayoutInflaterFactory> getInflaters() {
        return mInflaters;
    }
}
