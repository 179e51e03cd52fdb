/*
 * Helpers for focus styling and sizing of views. They convert dp using the system display metrics
 * and toggle the visibility and negative margins of shadow or background views. They also build
 * GradientDrawables whose corners and stroke use ScaleCalculator values, and switch a TextView
 * between marquee and end ellipsis. The object holds no state apart from the shared DEFAULT_PAINT.
 */
package com.cytavel.tvcore.ui

import android.content.res.Resources
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.velnera.uicompat.scale.ScaleCalculator

object ViewUtils {
    /**
     * A single shared Paint with bitmap filtering and dithering; it is mutable, so any change
     * affects every user.
     */
    val DEFAULT_PAINT: Paint = Paint(
        Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG
    )

    fun dp2px(dp: Float): Float {
        // Uses Resources.getSystem, so the device density applies regardless of context; at
        // density 2.0, 8 dp gives 16f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics())
    }

    fun setShadow(hasFocus: Boolean, imgShadow: View?) {
        if (imgShadow == null) {
            return
        }
        val params = imgShadow.getLayoutParams()
        // Only RelativeLayout params are handled; under any other parent both visibility and
        // margins stay unchanged.
        if (params is RelativeLayout.LayoutParams) {
            if (hasFocus) {
                imgShadow.setVisibility(View.VISIBLE)
                // Negative margins of 17 on every side let the shadow spread beyond the view's
                // normal bounds while focused.
                params.setMargins(
                    -ScaleCalculator.getInstance().scaleWidth(17),
                    -ScaleCalculator.getInstance().scaleHeight(17),
                    -ScaleCalculator.getInstance().scaleWidth(17),
                    -ScaleCalculator.getInstance().scaleHeight(17)
                )
            } else {
                imgShadow.setVisibility(View.GONE)
                // Losing focus hides the view and restores zero margins so the next focus starts
                // from a clean layout.
                params.setMargins(0, 0, 0, 0)
            }
        }
    }

    fun setViewBg(hasFocus: Boolean, viewBg: View?) {
        if (viewBg == null) {
            return
        }
        val params = viewBg.getLayoutParams()
        if (params is RelativeLayout.LayoutParams) {
            if (hasFocus) {
                viewBg.setVisibility(View.VISIBLE)
                // Same pattern as setShadow with a smaller 6-unit outset for the background.
                params.setMargins(
                    -ScaleCalculator.getInstance().scaleWidth(6),
                    -ScaleCalculator.getInstance().scaleHeight(6),
                    -ScaleCalculator.getInstance().scaleWidth(6),
                    -ScaleCalculator.getInstance().scaleHeight(6)
                )
            } else {
                viewBg.setVisibility(View.GONE)
                params.setMargins(0, 0, 0, 0)
            }
        }
    }

    fun createFocusDrawable(radios: Int): GradientDrawable {
        val colors = intArrayOf(0xFF0000, 0xFF0000)
        val backDrawable = GradientDrawable(GradientDrawable.Orientation.BL_TR, colors)
        // The stroke is 4 units wide; -0x1 is 0xFFFFFFFF, opaque white.
        backDrawable.setStroke(ScaleCalculator.getInstance().scaleWidth(4), -0x1)
        backDrawable.setCornerRadius(ScaleCalculator.getInstance().scaleWidth(radios).toFloat())
        return backDrawable
    }

    fun createOtherFocusDrawable(radios: Int, starColor: Int, endColor: Int): GradientDrawable {
        val colors = intArrayOf(starColor, endColor)
        // A two-color left-to-right gradient with one uniform corner radius and no stroke.
        val backDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        backDrawable.setCornerRadius(ScaleCalculator.getInstance().scaleWidth(radios).toFloat())
        return backDrawable
    }

    fun createFocusDrawable(radios: Int, starColor: Int, endColor: Int): GradientDrawable {
        val colors = intArrayOf(starColor, endColor)
        val backDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        // The array holds four x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // the top corners are square and the bottom ones are rounded by radios.
        backDrawable.cornerRadii = floatArrayOf(
            ScaleCalculator.getInstance().scaleWidth(0).toFloat(), ScaleCalculator.getInstance().scaleWidth(0).toFloat(),
            ScaleCalculator.getInstance().scaleWidth(0).toFloat(), ScaleCalculator.getInstance().scaleWidth(0).toFloat(),
            ScaleCalculator.getInstance().scaleWidth(radios).toFloat(), ScaleCalculator.getInstance().scaleWidth(radios).toFloat(),
            ScaleCalculator.getInstance().scaleWidth(radios).toFloat(), ScaleCalculator.getInstance().scaleWidth(radios).toFloat()
        )
        return backDrawable
    }

    fun setHorseRaceLamp(textView: TextView, isRace: Boolean) {
        // A marquee scrolls only while the TextView is selected or focused; otherwise it shows as
        // plain truncated text.
        textView.setEllipsize(if (isRace) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END)
        // -1 repeats the marquee indefinitely; it is set in both branches and has no effect with
        // END.
        textView.marqueeRepeatLimit = -1
    }
}
