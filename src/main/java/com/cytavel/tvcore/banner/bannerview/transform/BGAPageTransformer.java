package com.cytavel.tvcore.banner.bannerview.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Page transitions of the banner, one per TransitionEffect.
 */
public abstract class BGAPageTransformer implements ViewPager.PageTransformer {

    public static BGAPageTransformer getPageTransformer(TransitionEffect effect) {
        switch (effect) {
            case Default:
            default:
                return new DefaultPageTransformer();
        }
    }

    /**
     * The pager's own slide: pages are left as they are.
     */
    private static final class DefaultPageTransformer extends BGAPageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
        }
    }
}
