/*
 * Shows a two-column picker where the user chooses a province and then one of its cities, and
 * saves the choice for later openings. Region data is loaded in a coroutine launched on the
 * hosting HomeActivity. The saved province and city indices from HomeCacheManager restore the
 * earlier selection. Moving focus across provinces updates currentPosition and, after a 400 ms
 * delay, playRunnable reloads the city column from the province code. Clicking a city stores its
 * code and both indices, then closes the dialog. Overstep listeners pass focus between the two
 * columns.
 */
package com.cytavel.launcher.home.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import com.elvishew.xlog.XLog
import com.cytavel.launcher.R
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.adapter.RegionSelectAdapter
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.home.manager.WeatherManager
import com.cytavel.launcher.network.module.RegionData
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.HandlerUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 选择地区
 */
class RegionSelectDialog : BaseDialogFragment() {
    companion object {
        const val TAG = "RegionSelectDialog"
    }

    init {
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    lateinit var vgvProvince: VerticalGridView
    lateinit var vgvCity: VerticalGridView
    lateinit var provinceAdapter: RegionSelectAdapter
    lateinit var cityAdapter: RegionSelectAdapter

    //点击城市时的位置
    var provinceIndex: Int = 0
    var cityIndex: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_region_select, null)
        init(root)
        return root
    }

    private fun init(root: View) {
        val tipView = root.findViewById<TextView>(R.id.tv_tip)
        val tip = getString(R.string.region_back_tip)
        val spannableString = SpannableStringBuilder(tip).apply {
            // Colours characters 2 to 5 of the tip (the end index 6 is exclusive), so the tip
            // string must have at least six characters.
            setSpan(ForegroundColorSpan(Color.parseColor("#3D83FF")), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tipView?.text = spannableString
        val activity = activity
        // The loading coroutine is launched on HomeActivity itself, so any other host closes the
        // dialog.
        if (activity !is HomeActivity) {
            dismissAllowingStateLoss()
            return
        }

        vgvProvince = root.findViewById(R.id.vgv_province) as VerticalGridView
        vgvCity = root.findViewById(R.id.vgv_city) as VerticalGridView
        activity.launch(Dispatchers.Main) {
            // 加载数据
            if (!WeatherManager.loadRegionData()) {
                dismissAllowingStateLoss()
                return@launch
            }

            try {
                provinceIndex = HomeCacheManager.getInt("province_index", 0)
                cityIndex = HomeCacheManager.getInt("city_index", 0)
                val provinceList = WeatherManager.provinceList
                val regionMap = WeatherManager.regionMap
                // Cities are looked up by the province's code; a missing list, null map or
                // out-of-range saved index throws and is caught below.
                val dataList = regionMap!![provinceList!![provinceIndex].code]
                provinceAdapter = createProvinceAdapter(activity)
                provinceAdapter.setData(provinceList)
                vgvProvince.adapter = provinceAdapter
                vgvProvince.selectedPosition = provinceIndex
                cityAdapter = createCityAdapter(activity)
                cityAdapter.setData(dataList)
                vgvCity.adapter = cityAdapter
                vgvCity.selectedPosition = cityIndex
                // Focus is requested after the grid has processed its adapter and selection, so it
                // lands on the restored city.
                vgvCity.post {
                    vgvCity.requestFocus()
                }
            } catch (throwable: Throwable) {
                if (Logger.isLoggable(5)) {
                    XLog.log(5, Unit.toString(), throwable)
                }
            }
        }

    }

    internal fun createProvinceAdapter(ctx: Context): RegionSelectAdapter {
        return RegionSelectAdapter(ctx).apply {
            setOnItemViewFocusedListener { _: View?, vh: Presenter.ViewHolder, _: Any?, position: Int, hasFocus: Boolean ->
                if (vh is RegionSelectAdapter.RegionSelectHolder) {
                    val view = vh.textView
                    if (view != null) {
                        if (hasFocus) {
                            scaleView(view, 1.07f)
                            view.setBackgroundColor(resources.getColor(R.color.white_0))
                            currentPosition = position
                            // Debounces province focus: cancelling the pending reload before
                            // posting means that when focus runs through provinces 3, 4 and 5
                            // within 400 ms, only province 5's cities are loaded.
                            HandlerUtil.getInstance()?.handler?.removeCallbacks(playRunnable)
                            HandlerUtil.getInstance()?.handler?.postDelayed(playRunnable, 400)
                        } else {
                            // An unfocused row that is still the grid's selected position keeps a
                            // lighter background, which marks the active province.
                            if (position == vgvProvince.selectedPosition) {
                                view.setBackgroundColor(resources.getColor(R.color.white_20))
                            } else {
                                view.setBackgroundColor(resources.getColor(R.color.white_0))
                            }
                            scaleView(view, 1.0f)
                        }

                    }
                }
            }

            // 越界时焦点移到城市列表
            setOverstepBorderListener { containerView, viewHolder, overstep ->
                if (overstep == 2) {
                    vgvCity.requestFocus()
                }
                true
            }
        }
    }

    /**
     * Position of the last focused province, read by playRunnable when it runs.
     */
    private var currentPosition = 0

    private var selectRunnable: Runnable? = null

    /**
     * One Runnable is created lazily and reused, so removeCallbacks receives the same instance
     * that postDelayed queued.
     */
    private val playRunnable: Runnable
        private get() {
            if (selectRunnable == null) {
                selectRunnable = Runnable {
                    try {
                        // Skips the reload when the focused province is already the one whose
                        // cities are shown.
                        if (provinceIndex != currentPosition) {
                            provinceIndex = currentPosition
                            val provinceList = WeatherManager.provinceList
                            val regionMap = WeatherManager.regionMap
                            val dataList = regionMap!![provinceList!![provinceIndex].code]
                            cityAdapter.setData(dataList)
                        }
                    } catch (ex: Throwable) {
                        try {
                            if (Logger.isLoggable(5)) {
                                XLog.log(5, Unit.toString(), ex)
                            }
                        } catch (e: Exception) {
                            e.localizedMessage
                        }
                    }
                }
            }
            return selectRunnable!!
        }


    internal fun createCityAdapter(ctx: Context): RegionSelectAdapter {
        return RegionSelectAdapter(ctx).apply {
            setOnItemViewFocusedListener { _: View?, vh: Presenter.ViewHolder, _: Any?, position: Int, hasFocus: Boolean ->
                if (vh is RegionSelectAdapter.RegionSelectHolder) {
                    val view = vh.textView
                    if (view != null) {
                        if (hasFocus) {
                            scaleView(view, 1.07f)
                            // Tracks the focused city, and the click listener then stores the
                            // clicked position.
                            cityIndex = position
                        } else {
                            scaleView(view, 1.0f)
                        }
                    }
                }
            }
            // 越界时焦点移到省份列表
            setOverstepBorderListener { containerView, viewHolder, overstep ->
                if (overstep == 0) {
                    vgvProvince.requestFocus()
                }
                true
            }

            setOnItemViewClickedListener { containerView, position, vh, item ->
                try {
                    (item as? RegionData)?.let {
                        cityIndex = position
                        // Persists the indices that are read back when the dialog opens.
                        // provinceIndex here is the last province whose cities were loaded, so the
                        // saved pair matches the city list shown.
                        HomeCacheManager.edit {
                            putString("city_code", it.code)
                            putInt("province_index", provinceIndex)
                            putInt("city_index", cityIndex)
                        }
                        dismissAllowingStateLoss()
                    }
                } catch (ex: Throwable) {
                    if (Logger.isLoggable(5)) {
                        XLog.log(5, Unit.toString(), ex)
                    }
                }
            }
        }
    }

    /**
     * The running animation is cancelled first, so a quick focus change starts the new scale from
     * the view's current size.
     */
    fun scaleView(view: View, scale: Float) {
        view.animate().cancel()
        view.animate().scaleX(scale).scaleY(scale)
    }

}
