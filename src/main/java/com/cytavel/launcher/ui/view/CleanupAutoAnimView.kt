/*
 * Builds a full-size overlay that plays a cleanup GIF beside a text message. The constructor
 * inflates the layout and loads the GIF. It then sizes the GIF, the content container and the view
 * itself from dimension resources passed through ScaleCalculator. setText changes the message, and
 * destroy must be called when the overlay is discarded so the GifView can release its resource.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.cytavel.launcher.R
import com.cytavel.lib.util.updateHeight
import com.cytavel.lib.util.updateSize
import com.cytavel.lib.widget.GifView
import com.velnera.uicompat.scale.ScaleCalculator

class CleanupAutoAnimView @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val ivClean: GifView
    private val tvClean: TextView

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        LayoutInflater.from(context).inflate(R.layout.cleanup_auto_float_layout, this)
        ivClean = findViewById(R.id.iv_clean)
        tvClean = findViewById(R.id.tv_clean)

        ivClean.setResource(R.drawable.gif_clean_anim)

        val leftWidth = context.resources.getDimensionPixelSize(R.dimen.p_64)
        val leftAroundWidth = ScaleCalculator.getInstance().scaleWidth(leftWidth)
        // The GIF is kept square because both of its sides use the same scaled width.
        ivClean.updateSize(leftAroundWidth, leftAroundWidth)

        val contentContainer = findViewById<View>(R.id.contentContainer)
        val contentHeight = context.resources.getDimensionPixelSize(R.dimen.p_105)
        contentContainer.updateHeight(ScaleCalculator
                .getInstance().scaleHeight(contentHeight))

        val minWidth = context.resources.getDimensionPixelSize(R.dimen.p_386)
        val realMinWidth = ScaleCalculator.getInstance().scaleWidth(minWidth)
        contentContainer.minimumWidth = realMinWidth
        // The overlay's own minimum width is 1.5 times the container's and is truncated to an Int,
        // so a scaled container minimum of 401 px gives 601 px.
        minimumWidth = (realMinWidth * 1.5f).toInt()
    }

    fun setText(message: CharSequence) {
        tvClean.text = message
    }

    fun destroy() {
        // release resource
        ivClean.release()
    }

}
