package com.cytavel.lib.viewpager

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Makes a ViewPager change pages vertically: each page is moved back over its slot and offset by
 * its height instead.
 */
class VerticalScrollPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.translationX = page.width * -position
        page.translationY = page.height * position
    }
}
