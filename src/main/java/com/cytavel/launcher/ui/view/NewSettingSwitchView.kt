/*
 * A focusable settings row: the constructor inflates item_new_setting_switch into this
 * LinearLayout, fills the icon, name and tips from XML attributes, scales the four child views and
 * registers itself as its own focus listener. Focus changes swap the background between two
 * drawables, and the setters let callers change the name, tips, icon and right-hand image after
 * construction.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class NewSettingSwitchView : LinearLayout, View.OnFocusChangeListener {

    private var topViewFocus: TopViewFocus? = null
    private var expand: Boolean = false
    /**
     * Every focus change is reported to Tracker first. The background is then rebuilt: two
     * different colours when focused, and the same colour twice when not. Both use a width of 10
     * scaled by ScaleCalculator.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        if (hasFocus) setBackground(
            ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10), 0xFF1A6BF9.toInt(), 0xFF1AABF9.toInt())
        ) else {
            setBackground(
                ViewUtils.createOtherFocusDrawable(
                    ScaleCalculator.getInstance().scaleWidth(10),
                    0x08FFFFFF,
                    0x08FFFFFF
                )
            )
        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // attachToRoot is true, so the layout's views become children of this view, and
        // findViewById on this finds them.
        LayoutInflater.from(context).inflate(R.layout.item_new_setting_switch, this, true)
        // Indexes 0, 1 and 2 are positions in R.styleable.NewSettingsView, read here as icon, name
        // and tips; the array is recycled once the values are copied out.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NewSettingsView)
        val itemIcon = typedArray.getDrawable(0)
        val itemName = typedArray.getString(1)
        val itemTips = typedArray.getString(2)
        typedArray.recycle()
        ScaleCalculator.getInstance().scaleView(findViewById<TextView>(R.id.tvSubName))
        ScaleCalculator.getInstance().scaleView(findViewById<ImageView>(R.id.imIcon))
        ScaleCalculator.getInstance().scaleView(findViewById<TextView>(R.id.tvName))
        ScaleCalculator.getInstance().scaleView(findViewById<ImageView>(R.id.imRight))
        onFocusChangeListener = this
        // Sets the unfocused background up front, so the row looks the same before its first focus
        // change.
        this.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10), 0x08FFFFFF, 0x08FFFFFF)
        itemIcon?.let { findViewById<ImageView>(R.id.imIcon).setImageDrawable(itemIcon) }
        // A null or blank attribute leaves the layout's own text in place.
        itemName?.let { if (!it.isBlank()) findViewById<TextView>(R.id.tvName).text = itemName }
        itemTips?.let { if (!it.isBlank()) findViewById<TextView>(R.id.tvSubName).text = itemTips }
    }

    /**
     * A blank name still replaces the text but leaves visibility alone; only a non-blank name
     * forces the view visible.
     */
    fun setItemName(name: String) {
        findViewById<TextView>(R.id.tvName).text = name
        if (!name.isBlank()) {
            findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
        }
    }


    fun getItemName() = findViewById<TextView>(R.id.tvName).text.toString()
    fun setItemIcon(resId: Int) {
        findViewById<ImageView>(R.id.imIcon).setImageResource(resId)
    }

    fun setItemSwitch(resId: Int) {
        findViewById<ImageView>(R.id.imRight).setImageResource(resId)
    }


    fun setSubName(subName: String) {
        findViewById<TextView>(R.id.tvSubName).text = subName
        if (!subName.isBlank()) {
            findViewById<TextView>(R.id.tvSubName).visibility = View.VISIBLE
        }
    }

}
