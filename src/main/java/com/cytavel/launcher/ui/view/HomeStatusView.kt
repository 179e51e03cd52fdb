package com.cytavel.launcher.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cytavel.launcher.R
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class HomeStatusView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), View.OnKeyListener {

    // Set from hs_expand; only when true does setItemName make the name visible.
    private var expand = false
    // setTopFocus must be called before a D-pad down key arrives, or onKey throws on this
    // uninitialized property.
    private lateinit var topViewFocus: TopViewFocus

    private val v_icon by lazy { findViewById<ImageView>(com.velnera.zhuomian.R.id.v_icon) }
    private val tv_name by lazy { findViewById<TextView>(com.velnera.zhuomian.R.id.tv_name) }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_home_status, this, true)
        orientation = VERTICAL
        val array = context.obtainStyledAttributes(attrs, R.styleable.HomeStatusView)
        val item_icon = array.getDrawable(R.styleable.HomeStatusView_item_icon)
        val item_name = array.getString(R.styleable.HomeStatusView_item_text)
        expand = array.getBoolean(R.styleable.HomeStatusView_hs_expand, expand)
        array.recycle()
        // Scaling runs after inflation, so the views are found on first use.
        ScaleCalculator.getInstance().scaleView(v_icon)
        ScaleCalculator.getInstance().scaleView(tv_name)

        if (item_icon != null) {
            v_icon.setImageDrawable(item_icon)
        }
        // A missing or blank attribute leaves the layout's own text.
        if (!item_name.isNullOrBlank()) {
            tv_name.text = item_name
        }
        setOnKeyListener(this)
    }

    fun setItemName(name: String) {
        tv_name.text = name
        // This only ever shows the name and never hides it. A blank name still replaces the text.
        if (expand && !name.isBlank()) tv_name.visibility = View.VISIBLE
    }

    fun setItemIcon(resId: Int) {
        v_icon.setImageResource(resId)
    }

    // This is not a listener override; the caller must route focus changes here.
    fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(24),
                    0xFF1A6BF9.toInt(), 0xFF1AABF9.toInt())
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.black_0))
        }
    }

    fun setTopFocus(topViewFocus: TopViewFocus) {
        this.topViewFocus = topViewFocus;
    }

    // Only the key-down of D-pad down is consumed and hands focus to topViewFocus. Its key-up and
    // all other keys pass on.
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event != null
                && event.action == KeyEvent.ACTION_DOWN) {
            topViewFocus.viewDiscardFocus()
            return true
        }
        return false
    }
}
