/*
 * Helpers that attach a full-window FocusView overlay and point it at views in one of two frame
 * styles. The first call for a style loads its drawable and margin. Both are then cached in the
 * companion for the life of the process and shared by every caller and overlay. A style call sets
 * the drawable and equal left/right and top/bottom margins on the overlay, makes the overlay
 * visible, and then either animates the frame from its current view or jumps straight to the
 * target.
 */
package com.cytavel.launcher.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.cytavel.launcher.R
import com.cytavel.launcher.base.focus.FocusView
import com.cytavel.launcher.base.focus.IFocusView
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * animation tool
 */
class FocusAnimationUtil {

    companion object {
        private var adFocus: Drawable? = null
        private var adLeftPadding: Int = 0
        private var adTopPadding: Int = 0

        private var appFocus: Drawable? = null
        private var appLeftPadding = 0
        private var appTopPadding = 0

        /**
         * addContentView stacks the overlay above the window's existing content and makes it fill
         * the whole window, so the frame can be drawn anywhere in screen coordinates.
         */
        fun createFocusView(context: Context, window: Window, viewId: Int? = null): IFocusView {
            val focusBorderView = FocusView(context)
            viewId?.let {
                focusBorderView.id = it
            }
            window.addContentView(focusBorderView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            return focusBorderView
        }

        fun startAdFocusAnim(view: View, focusBorderView: IFocusView, animation: Boolean = true) {
            // Only the drawable is checked, and the margins are computed in the same block, so
            // neither is recomputed later.
            if (adFocus == null) {
                adFocus = view.resources
                    .getDrawable(R.drawable.bg_home_ad)
                // A margin of 51 design pixels, converted through ScaleCalculator for the current
                // screen, used for both sides of each axis.
                adLeftPadding = ScaleCalculator.getInstance().scaleWidth(51)
                adTopPadding = ScaleCalculator.getInstance().scaleHeight(51)
            }
            // This replaces the overlay's current style, so alternating styles on one overlay also
            // restyles a frame that is mid-animation.
            focusBorderView.setDrawableFocus(
                adFocus,
                adLeftPadding,
                adTopPadding,
                adLeftPadding,
                adTopPadding
            )
            focusBorderView.show()
            if (animation) {
                focusBorderView.startFocusAnim(view)
            } else {
                focusBorderView.setFocus(view)
            }
        }

        fun startAppFocusAnim(view: View, focusBorderView: IFocusView, animation: Boolean = true) {
            if (appFocus == null) {
                appFocus = view.resources
                    .getDrawable(R.drawable.ic_app_focused)
                appLeftPadding = ScaleCalculator.getInstance().scaleWidth(59)
                appTopPadding = ScaleCalculator.getInstance().scaleHeight(59)
            }
            focusBorderView.setDrawableFocus(
                appFocus,
                appLeftPadding,
                appTopPadding,
                appLeftPadding,
                appTopPadding
            )
            focusBorderView.show()
            if (animation) {
                focusBorderView.startFocusAnim(view)
            } else {
                focusBorderView.setFocus(view)
            }
        }

        /**
         * Only hides the overlay; it keeps its current and pending views.
         */
        fun hide(focusBorderView: IFocusView) {
            focusBorderView.hide()
        }
    }
}
