/*
 * Draws a ProgressBar with its percentage as white text that follows the filled end. setProgress
 * keeps rate and text in step, and onDraw places the text from them.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

class TextProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ProgressBar(context, attrs, defStyleAttr) {
    private val mPaint: Paint
    private lateinit var text: String
    private var rate = 0f

    @Synchronized
    override fun setProgress(progress: Int) {
        setText(progress)
        super.setProgress(progress)
    }

    private fun setText(progress: Int) {
        // For progress 37 and max 200, rate is 0.185 and the text reads "18%", since toInt
        // truncates 18.5.
        rate = 1.0f * progress / max
        text = "${(100 * rate).toInt()}%"
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textBound = Rect()
        mPaint.getTextBounds(text, 0, text.length, textBound)
        // The text's right edge lines up with the progress end, clamped at 0 so low values stay
        // inside the bar.
        val x = width * rate - textBound.right
        var dx = x
        if (x < 0) {
            dx = 0f
        }
        mPaint.textSize = 16f
        mPaint.color = Color.WHITE
        // textBound.top is negative, so the baseline sits below the centre by about half the text
        // height.
        canvas.drawText(text, dx, (height / 2 - textBound.top / 2).toFloat(), mPaint)
    }

    init {
        mPaint = Paint()
        mPaint.isAntiAlias = true
    }
}
