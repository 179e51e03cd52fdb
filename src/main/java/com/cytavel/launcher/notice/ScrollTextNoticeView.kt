/*
 * Shows a notice as one full-width ScrollSurfaceView strip with a scaled height, white-on-dark
 * styling set once in init. setData takes the scroll speed, the repeat count, the text and the top
 * or bottom position from a NoticeData, then calls callback.onShow() before it returns. Because of
 * that, the caller must already have placed this view in its window.
 */
package com.cytavel.launcher.notice

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.cytavel.launcher.R
import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.ui.view.ScrollSurfaceView
import com.cytavel.launcher.ui.window.IFloatCallback
import com.velnera.uicompat.scale.ScaleCalculator

class ScrollTextNoticeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseNoticeView(context, attrs, defStyleAttr) {

    private val scrollView = ScrollSurfaceView(context)
    private val calculator = ScaleCalculator.getInstance()

    init {
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            calculator.scaleHeight(62)
        )
        addView(scrollView, params)

        val resources = scrollView.resources
        scrollView.setTextSize(calculator.scaleTextSize(32f))
        scrollView.setTextColor(resources.getColor(R.color.white_80))
        scrollView.setBackgroundColor(resources.getColor(R.color.black_60))
    }

    override fun setData(data: NoticeData, callback: IFloatCallback) {
        scrollView.setSpeed(data.speed)
        scrollView.setTimes(
            NoticeViewManager.getTimes(data.content ?: "",
                if (data.times < 0) 99999 else data.times
            )
        )
        scrollView.setText(data.content)

        // This cast holds because init added scrollView with FrameLayout.LayoutParams.
        val params = scrollView.layoutParams as FrameLayout.LayoutParams
        // Any position other than POSITION_AT_TOP, unknown values included, places the strip at
        // the bottom.
        params.gravity = if (data.position == NoticeViewManager.POSITION_AT_TOP) {
            Gravity.TOP
        } else {
            Gravity.BOTTOM
        }
        scrollView.layoutParams = params

        callback.onShow();
    }
}
