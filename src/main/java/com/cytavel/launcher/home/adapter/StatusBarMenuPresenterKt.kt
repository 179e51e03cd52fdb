/*
 * Builds two leanback presenters for home status bar tiles: one for function entries and one for a
 * weather and clock tile. Each presenter inflates its layout, gives the root a fixed size from its
 * width and height parameters, then passes the view to `scaleView`. Binding reads the model
 * attached to the holder. Network, USB and clock values are read only at bind time, so a tile
 * shows them as they were when it was last bound.
 */
package com.cytavel.launcher.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.network.module.HomeTopItemData
import com.cytavel.launcher.network.module.HomeWeatherInfo
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.brv.leanback.RvalViewHolder
import com.cytavel.lib.util.updateSize
import com.cytavel.tvcore.util.NetworkUtil
import com.cytavel.tvcore.util.TimeUtil
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * desc : 首页 状态栏 功能选项 presenter
 */
fun homeStatusBarAppPresenter(
    itemCornerRadius: Int = ScaleCalculator.getInstance().scaleHeight(24),
    itemWidth: Int = ScaleCalculator.getInstance().scaleWidth(154),
    itemHeight: Int = ScaleCalculator.getInstance().scaleHeight(140)
) = RvalPresenter().apply {
    itemCreate { parent ->
        RvalViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_top, parent, false).apply {
                    // The size is set on the inflated root before the whole view is passed to
                    // `scaleView`. The default width and height are already scaled values.
                    updateSize(itemWidth, itemHeight)
                    ScaleCalculator.getInstance().scaleView(this)
                }
        )
    }
    itemBind {
        val data = getModel<HomeTopItemData>()

        setText(com.velnera.zhuomian.R.id.tv_name, data.title)
        // type 50: network status entry, type 40: file / USB entry
        val icon = if (data.type == 50) {
            // A network type of 0 picks the wireless icon and 1 picks the wired icon. Any other
            // value shows the no-network icon.
            when (NetworkUtil.getNetworkType(App.getInstance())) {
                0 -> R.drawable.ic_wireless_net_focused
                1 -> R.drawable.ic_wired_net_focused
                else -> R.drawable.ic_no_net_focused
            }
        } else if (data.type == 40) {
            // The USB icon appears only while a quick mount check succeeds. Otherwise the plain
            // file icon is used.
            if (UsbFileManager.isMountedQuickly()) R.drawable.ic_usb_focused else R.drawable.ic_file_focused
        } else {
            // Any other type uses the model's own icon resource id unchanged.
            data.icon
        }

        (getViewOrNull(com.velnera.zhuomian.R.id.v_icon) as ImageView?)?.setImageResource(icon)
    }
}

/**
 * desc : 首页 状态栏 时间选项 presenter
 */
fun homeStatusBarWeatherPresenter(
    itemCornerRadius: Int = ScaleCalculator.getInstance().scaleHeight(24),
    itemWidth: Int = ScaleCalculator.getInstance().scaleWidth(366),
    itemHeight: Int = ScaleCalculator.getInstance().scaleHeight(140)
) = RvalPresenter().apply {
    itemCreate { parent ->
        RvalViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_weather, parent, false).apply {
                    updateSize(itemWidth, itemHeight)
                    ScaleCalculator.getInstance().scaleView(this)

                }
        )
    }
    itemBind {
        val data = getModel<HomeWeatherInfo>()
        // A blank weather value, or the fixed string compared here, is treated as no weather. In
        // that case, if temp is also blank, both texts are cleared. Otherwise the weather text is
        // shown with the temperature, so temp "23" becomes "23°C". Every branch sets the divider
        // to INVISIBLE, so it keeps its layout space.
        if (data.weather.isNullOrBlank() || data.weather == "暂无网络") {
            if (data.temp.isNullOrBlank()) {
                setText(R.id.tv_top_weather, "")
                setText(R.id.tv_top_temp, "")
                getViewOrNull(R.id.view_top_line)?.visibility = View.INVISIBLE
            } else {
                setText(R.id.tv_top_weather, data.weather)
                setText(R.id.tv_top_temp, "${data.temp}°C")
                getViewOrNull(R.id.view_top_line)?.visibility = View.INVISIBLE
            }
        } else {
            setText(R.id.tv_top_weather, data.weather)
            setText(R.id.tv_top_temp, "${data.temp}°C")
            getViewOrNull(R.id.view_top_line)?.visibility = View.INVISIBLE
        }
        val curLanguage = view.context.resources.configuration.locale
        // Only the language code "en" selects the English date and week string. Every other locale
        // uses the default string. The time is always formatted as 24-hour "HH:mm".
        if ("en" == curLanguage.language) {
            setText(R.id.tv_top_week, TimeUtil.getDateAndWeekStringEn())
            setText(R.id.tv_top_date, TimeUtil.getNowDate("HH:mm"))
        } else {
            setText(R.id.tv_top_week, TimeUtil.getDateAndWeekString())
            setText(R.id.tv_top_date, TimeUtil.getNowDate("HH:mm"))
        }
    }
}
