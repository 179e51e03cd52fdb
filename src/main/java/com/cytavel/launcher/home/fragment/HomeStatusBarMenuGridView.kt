/*
 * Measures a horizontal grid row to fit its content: each item adds a fixed scaled width by its
 * type, the gaps between items are added, and the smaller of that total and the offered width goes
 * to the normal grid measuring.
 */
package com.cytavel.launcher.home.fragment

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.HorizontalGridView
import com.cytavel.launcher.network.module.HomeTopItemData
import com.cytavel.launcher.network.module.HomeWeatherInfo
import com.cytavel.lib.brv.leanback.getRval
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * 顶部状态栏菜单行
 */
class HomeStatusBarMenuGridView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : HorizontalGridView(context, attributeSet) {

    /**
     * Scaled sizes are computed once, when the companion object is initialized.
     */
    companion object {
        //普通应用图标的宽度
        val APP_ITEM_WIDTH = ScaleCalculator.getInstance().scaleWidth(154)
        //图标的高度
        val ITEM_HEIGHT = ScaleCalculator.getInstance().scaleHeight(140)
        //天气信息的宽度
        val WEATHER_ITEM_WIDTH = ScaleCalculator.getInstance().scaleWidth(366)
        //图标的圆角
        val CORNER_RADIUS = ScaleCalculator.getInstance().scaleHeight(24)
        //图标间距
        val ITEM_SPACING = ScaleCalculator.getInstance().scaleHeight(20)
    }

    //按内容计算所需宽度，不超过可用宽度
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthSpec);

        var totalRequireWidth = 0
        val iv = getRval(this).unmodifiableList()
        iv.forEach {
            // Items of any other type add no width but still count toward the gaps.
            when(it) {
                is HomeTopItemData -> totalRequireWidth += APP_ITEM_WIDTH
                is HomeWeatherInfo -> totalRequireWidth += WEATHER_ITEM_WIDTH
                else -> {}
            }
        }
        // There is one gap per pair of neighbours, so an empty list gives zero, not a negative
        // width.
        totalRequireWidth += Math.max(iv.size - 1, 0) * horizontalSpacing
        // The parent's measure mode is kept. For example, two app items and one weather item need
        // 2×APP_ITEM_WIDTH + WEATHER_ITEM_WIDTH + 2 gaps.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(totalRequireWidth, availableWidth), MeasureSpec.getMode(widthSpec)), heightSpec)
    }

}
