package com.cytavel.launcher.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import com.cytavel.launcher.global.FOCUS_GAIN_OVERSHOT_SCALE_DURATION
import com.cytavel.launcher.global.FOCUS_GAIN_SCALE_DURATION
import com.cytavel.launcher.global.FOCUS_LOST_SCALE_DURATION
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * Focus and hint animations of the launcher's tiles and panels.
 */
object AnimateUtils {

    /**
     * Focus gain: with [overshoot] the view grows to [overshootScale] and then settles back to
     * [scale]; without it, it goes straight to [scale].
     */
    fun scaleViewNew(view: View, overshoot: Boolean, overshootScale: Float, scale: Float) {
        if (!overshoot) {
            scaleView(view, scale)
            return
        }
        view.animate().cancel()
        view.animate().setListener(null)
            .scaleX(overshootScale).scaleY(overshootScale).setDuration(FOCUS_GAIN_SCALE_DURATION)
            .withEndAction {
                view.animate().scaleX(scale).scaleY(scale).setDuration(FOCUS_GAIN_OVERSHOT_SCALE_DURATION).start()
            }
            .start()
    }

    /**
     * Focus loss, or any plain change of scale.
     */
    fun scaleView(view: View, scale: Float) {
        view.animate().cancel()
        view.animate().setListener(null)
            .scaleX(scale).scaleY(scale).setDuration(FOCUS_LOST_SCALE_DURATION).start()
    }

    /**
     * Opens or closes a panel by animating its layout width to [width].
     */
    fun layoutWidthAnimation(view: View, width: Int) {
        ValueAnimator.ofInt(view.width, width).apply {
            duration = FOCUS_LOST_SCALE_DURATION
            addUpdateListener {
                view.layoutParams = view.layoutParams.apply { this.width = it.animatedValue as Int }
            }
        }.start()
    }

    /**
     * A short sideways shake: focus can go no further that way.
     */
    fun shakeX(view: View) {
        shake(view, View.TRANSLATION_X, ScaleCalculator.getInstance().scaleWidth(10).toFloat())
    }

    /**
     * A short up-and-down shake: focus can go no further that way.
     */
    fun shakeY(view: View) {
        shake(view, View.TRANSLATION_Y, ScaleCalculator.getInstance().scaleHeight(10).toFloat())
    }

    private fun shake(view: View, property: android.util.Property<View, Float>, offset: Float) {
        ObjectAnimator.ofFloat(view, property, 0f, offset, -offset, offset / 2, -offset / 2, 0f)
            .setDuration(FOCUS_LOST_SCALE_DURATION * 2)
            .start()
    }
}
