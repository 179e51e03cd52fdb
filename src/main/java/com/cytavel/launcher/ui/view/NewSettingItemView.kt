/*
 * Draws one settings row whose icon, name and sub name come from NewSettingsView XML attributes at
 * inflation or from the setters later. Setup inflates the row, reads the three attributes by
 * index, scales the four child views with ScaleCalculator, and registers the view as its own focus
 * listener. onFocusChange then swaps the rounded background of ll_item between a focused drawable
 * and the unfocused one. The unfocused drawable matches the one set during setup.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class NewSettingItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), View.OnFocusChangeListener {

    private var topViewFocus: TopViewFocus? = null
    private var expand: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.item_new_setting, this, true)
        // With null attrs the TypedArray holds no values, so icon, name and subName come back null
        // and the layout's own content stays.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NewSettingsView)
        // Attribute order: icon, name, sub name
        val icon = typedArray.getDrawable(0)
        val name = typedArray.getString(1)
        val subName = typedArray.getString(2)
        // Recycled only after all three values have been copied out, because the TypedArray must
        // not be read afterwards.
        typedArray.recycle()
        ScaleCalculator.getInstance().scaleView(findViewById<TextView>(R.id.tvSubName))
        ScaleCalculator.getInstance().scaleView(findViewById<ImageView>(R.id.imIcon))
        ScaleCalculator.getInstance().scaleView(findViewById<TextView>(R.id.tvName))
        ScaleCalculator.getInstance().scaleView(findViewById<ImageView>(R.id.imRight))
        // The view listens to its own focus, so focus styling lives entirely in onFocusChange.
        setOnFocusChangeListener(this)

        findViewById<FrameLayout>(R.id.fl_parent).setBackgroundResource(R.color.white_0)
        // Same drawable as the unfocused branch of onFocusChange, so the row looks identical
        // before its first focus and after losing focus.
        findViewById<LinearLayout>(R.id.ll_item).apply {
            background = ViewUtils.createOtherFocusDrawable(
                ScaleCalculator.getInstance().scaleWidth(10),
                0x08ffffff,
                0x08ffffff
            )
        }

        // A missing icon, or a blank name or sub name, leaves the inflated layout's defaults in
        // place.
        if (icon != null) {
            findViewById<ImageView>(R.id.imIcon).setImageDrawable(icon)
        }
        if (!name.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvName).apply {
                text = name
            }
        }

        if (!subName.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvSubName).apply {
                text = subName
            }
        }
    }

    /**
     * The text is always set, but visibility is only ever raised to VISIBLE, so a blank name does
     * not hide a view that is already shown.
     */
    fun setItemName(name: String) {
        findViewById<TextView>(R.id.tvName).text = name
        if (!name.isBlank()) {
            findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
        }
    }

    fun setItemIcon(icon: Int) {
        findViewById<ImageView>(R.id.imIcon).setImageResource(icon)
    }

    /**
     * Follows the same visibility rule as setItemName.
     */
    fun setSubName(subName: String) {
        findViewById<TextView>(R.id.tvSubName).text = subName
        if (!subName.isBlank()) {
            findViewById<TextView>(R.id.tvSubName).visibility = View.VISIBLE
        }
    }

    /**
     * A new drawable is built on every focus change; the focused one uses two different colours,
     * while the unfocused one repeats the setup colours.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        Tracker.onFocusChange(view, hasFocus)
        if (hasFocus) {
            findViewById<LinearLayout>(R.id.ll_item).apply {
                background = ViewUtils.createOtherFocusDrawable(
                    ScaleCalculator.getInstance().scaleWidth(10),
                    0xff1a6bf9.toInt(),
                    0xff1aabf9.toInt()
                )
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_item).apply {
                background = ViewUtils.createOtherFocusDrawable(
                    ScaleCalculator.getInstance().scaleWidth(10),
                    0x08ffffff,
                    0x08ffffff
                )
            }
        }
    }
}
