@file:JvmMultifileClass
@file:JvmName("GlobalsKt")

package com.cytavel.launcher.global

import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * The overshoot step is shorter than the gain and loss scales, which share one value.
 */
const val FOCUS_GAIN_SCALE_DURATION = 220L
const val FOCUS_GAIN_OVERSHOT_SCALE_DURATION = 100L
const val FOCUS_LOST_SCALE_DURATION = 220L

/**
 * Size of an app tile, scaled like AppItemAdapter's tiles.
 */
val appItemGroupWidth: Int by lazy {
    ScaleCalculator.getInstance().scaleWidth(
        App.instance.resources.getDimensionPixelSize(R.dimen.home_app_item_group_width)
    )
}

val appItemGroupHeight: Int by lazy {
    ScaleCalculator.getInstance().scaleWidth(
        App.instance.resources.getDimensionPixelSize(R.dimen.home_app_item_group_height)
    )
}

/**
 * An app icon's shadow follows the icon's rounded corners.
 */
val appItemIconShadowInscribedRadius: Int
    get() = ICON_CORNER_SIZE

/**
 * Shows the shadow around a focused item and hides it otherwise.
 */
fun ShadowLayout.applyFocusState(hasFocus: Boolean) {
    ViewUtils.setShadow(hasFocus, this)
}
