package com.cytavel.tvcore.uicompat

import android.graphics.drawable.StateListDrawable
import com.cytavel.lib.core.graphics.RoundedRectShapeDrawable
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * A rounded background in [focusedColor] while focused or selected, else in [normalColor]. The
 * corner radius is in design px and scaled to the screen.
 */
class RoundedShapeStateListDrawableScaled(radius: Int, normalColor: Int, focusedColor: Int) : StateListDrawable() {

    init {
        val scaledRadius = ScaleCalculator.getInstance().scaleWidth(radius)
        addState(intArrayOf(android.R.attr.state_focused), shape(scaledRadius, focusedColor))
        addState(intArrayOf(android.R.attr.state_selected), shape(scaledRadius, focusedColor))
        addState(intArrayOf(), shape(scaledRadius, normalColor))
    }

    private fun shape(radius: Int, color: Int) = RoundedRectShapeDrawable(radius).apply { paint.color = color }
}
