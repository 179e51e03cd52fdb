/*
 * Builds a vertical icon-and-label item from the item_home_status layout, filled from
 * HomeStatusView attributes. It draws a focus background while focused and hands a D-pad down
 * press to a TopViewFocus. setTopFocus must be called before the view can receive a down key.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cytavel.launcher.R
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class SettingItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), View.OnKeyListener {

    /**
     * Read from attribute index 0; when true, setItemName shows the label once it is given
     * non-blank text.
     */
    private var expand: Boolean = false
    fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            this.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(24), 0xFF1A6BF9.toInt(), 0xFF1AABF9.toInt())
        } else {
            setBackgroundColor(resources.getColor(R.color.black_0))
        }
    }

    init {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.item_home_status, this, true)
        orientation = VERTICAL

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeStatusView)
        // Attributes are read by raw index in the HomeStatusView styleable: 0 is expand, 1 the
        // icon, 2 the name.
        val icon: Drawable? = typedArray.getDrawable(1)
        val name: String? = typedArray.getString(2)
        expand = typedArray.getBoolean(0, expand)
        // The array is recycled once all three values are read; a missing icon or a blank name
        // leaves the layout's own values in place.
        typedArray.recycle()
        ScaleCalculator.getInstance().scaleView(findViewById<ImageView>(R.id.v_icon))
        ScaleCalculator.getInstance().scaleView(findViewById<TextView>(R.id.tv_name))
        if (icon != null) {
            findViewById<ImageView>(R.id.v_icon).setImageDrawable(icon)
        }
        if (!name.isNullOrBlank()) {
            findViewById<TextView>(R.id.tv_name).text = name
        }
        setOnKeyListener(this)
        setOnFocusChangeListener { v, hasFocus -> onFocusChange(v, hasFocus) }
    }

    fun setItemName(name: String) {
        findViewById<TextView>(R.id.tv_name).text = name
        // The label is only ever made visible here, never hidden, and only when expand is true.
        if (expand && !name.isBlank()) {
            findViewById<TextView>(R.id.tv_name).visibility = View.VISIBLE
        }
    }

    fun setItemIcon(resId: Int) {
        findViewById<ImageView>(R.id.v_icon).setImageResource(resId)
    }

    private lateinit var topViewFocus: TopViewFocus

    fun setTopFocus(topViewFocus: TopViewFocus) {
        this.topViewFocus = topViewFocus
    }

    /**
     * A down press, on ACTION_DOWN only, is consumed after telling topViewFocus to discard focus;
     * the lateinit field throws if setTopFocus was never called.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event != null && event.action == KeyEvent.ACTION_DOWN) {
            topViewFocus.viewDiscardFocus()
            return true
        }
        return false
    }
}
