/*
 * Builds views for a LayoutInflater by asking each factory registered with UICompatManager, in the
 * order they were added, and falling back to the wrapped platform factory when none returns a
 * view. Each resulting view that implements SkinCompatSupportable is kept through a weak
 * reference, so applySkin here can re-skin every still-living view this delegate created without
 * keeping it from being collected. UICompatManager.init must have run before inflation, because
 * the lookup goes through getInstance().
 */
package com.velnera.uicompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.LayoutInflaterFactory;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import skin.support.widget.SkinCompatSupportable;

public class InflaterFactoryDelegate implements LayoutInflaterFactory, SkinCompatSupportable {
    private static final String TAG = InflaterFactoryDelegate.class.getSimpleName();

    private LayoutInflater.Factory mDefaultFactory;
    /**
     * A copy-on-write list lets applySkin iterate while inflation keeps appending entries.
     */
    private List<WeakReference<SkinCompatSupportable>> mSkinHelpers = new CopyOnWriteArrayList<>();

    public InflaterFactoryDelegate(LayoutInflater.Factory defaultFactory) {
        this.mDefaultFactory = defaultFactory;
    }

    @Override
    public View onCreateView(View parent,
                             String name,
                             Context context,
                             AttributeSet attrs) {
        View view = createViewFromInflater(parent, name, context, attrs);
        // The default factory gets the three-argument call, so the parent view is not passed to
        // it.
        if (view == null && mDefaultFactory != null) {
            view = mDefaultFactory.onCreateView(name, context, attrs);
        }

        if (view instanceof SkinCompatSupportable) {
            mSkinHelpers.add(new WeakReference<>((SkinCompatSupportable) view));
        }
        return view;
    }

    private View createViewFromInflater(View parent,
                                        String name,
                                        Context context,
                                        AttributeSet attrs) {
        View view = null;
        List<LayoutInflaterFactory> inflaters = UICompatManager.getInstance().getInflaters();
        // The first non-null result wins; if every factory returns null, view stays null and
        // onCreateView falls back to the default factory.
        for (LayoutInflaterFactory inflater : inflaters) {
            view = inflater.onCreateView(parent, name, context, attrs);
            if (view != null) {
                break;
            }
        }
        return view;
    }

    @Override
    public void applySkin() {
        if (mSkinHelpers == null || mSkinHelpers.isEmpty()) {
            return;
        }

        // References whose views have been collected are skipped rather than removed.
        for (WeakReference<SkinCompatSupportable> ref : mSkinHelpers) {
            if (ref != null && ref.get() != null) {
                ref.get().applySkin();
            }
        }
    }

    @Override
    public void applySkinWidth() {

    }
}
