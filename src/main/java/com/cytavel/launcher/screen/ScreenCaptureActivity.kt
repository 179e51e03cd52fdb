/*
 * A full-screen picture slideshow that also shows a clock and the current weather. onCreate
 * cancels ScreenManager's timer, sets up the clock and the auto-playing banner of ScreenManager's
 * pictures, then starts an asynchronous weather fetch. The fetch result is written to the views
 * through runOnUiThread. Any key press finishes the screen, and onDestroy reports how many whole
 * seconds it was shown as a "pic_show" event.
 */
package com.cytavel.launcher.screen

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.home.manager.WeatherManager
import com.cytavel.launcher.network.module.BannerAdPic
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.tvcore.banner.bannerview.BannerViewPager
import com.cytavel.tvcore.banner.bannerview.transform.BGAPageTransformer
import com.cytavel.tvcore.banner.bannerview.transform.TransitionEffect
import com.cytavel.tvcore.ui.TextClockView
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

import kotlinx.coroutines.launch

class ScreenCaptureActivity : CoroutineActivity() {
    private val list = ArrayList<BannerAdPic>()
    private var mBannerViewPager: BannerViewPager<BannerAdPic>? = null
    private var mPicAlbumAdapter: PicAlbumAdapter? = null
    /**
     * Set in onCreate and read in onDestroy to work out the display time.
     */
    private var startTime: Long = 0L
    private var tvTemp: TextView? = null
    private var tvLocation: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_screen)
        startTime = System.currentTimeMillis()
        // The timer is cancelled as soon as this screen is created.
        ScreenManager.getInstance().cancelTimer()
        val tvExit: TextView = findViewById(R.id.tv_exit)

        val tvWeek: TextView = findViewById(R.id.tv_week)
        tvTemp = findViewById(R.id.temp)
        tvLocation = findViewById(R.id.tv_location)
        val txtClock: TextClockView = findViewById(R.id.txtClock)
        txtClock.setDateText(tvWeek)

        tvExit.background = ViewUtils.createOtherFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(140),
            0x4D000000,
            0x4D000000
        )
        mBannerViewPager = findViewById(R.id.banner)
        mBannerViewPager?.setAutoPlay(true) //自动播放
        mBannerViewPager?.setIndicatorVisibility(View.GONE) //隐藏指示器
        mBannerViewPager?.setScrollDuration(1500)
        mBannerViewPager?.setInterval(6000)
        val transitionEffect = TransitionEffect.Default
        mBannerViewPager?.setPageTransformer(
            BGAPageTransformer.getPageTransformer(
                transitionEffect
            )
        )
        mPicAlbumAdapter = PicAlbumAdapter(this)

        mBannerViewPager?.setAdapter(mPicAlbumAdapter)
        // The size is checked only after each full pass, so the list overshoots 1000. With 3
        // pictures, 333 passes give 999, which is not above 1000, so a 334th pass runs and the
        // list ends at 1002. If the data is null or empty, the banner is created with an empty
        // list.
        if (!ScreenManager.getInstance().screenDatas.isNullOrEmpty()) {
            // Repeat the pictures so the banner has a long list to cycle through
            while (list.size <= 1000) {
                for (temp in ScreenManager.getInstance().screenDatas!!) {
                    list.add(temp)
                }
            }
        }
        mBannerViewPager?.create(list)
        // setCurrentItem is posted so that it runs after the pager has been laid out with the new
        // data.
        mBannerViewPager?.post(Runnable { mBannerViewPager?.setCurrentItem(0, true) })
        refreshWeather()
    }

    /**
     * An explicit URL takes precedence over the cached weather config. If neither is present, no
     * request is made and the views keep their layout text.
     */
    fun refreshWeather(weatherUrl: String? = null) = launch {
        val url = weatherUrl ?: HomeCacheManager.getString("key_weather_config", null)
        if (url == null) return@launch
        WeatherManager.getWeather(url)?.let {
            refreshWeather(it)
        }
    }

    /**
     * The update goes through runOnUiThread because it is called from the coroutine, whose thread
     * is not fixed here.
     */
    fun refreshWeather(weatherResponse: WeatherResponse) {
        runOnUiThread {
            tvTemp?.text = "${weatherResponse.temp}°"
            tvLocation?.text = "${weatherResponse.city}${weatherResponse.weather}"
        }
    }

    /**
     * Every key-down event closes the screen and is reported as handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Integer division truncates the time to whole seconds, so a display of 2999 ms is sent as
        // 2.
        val param = mutableMapOf<String, Any?>(
            "time" to (System.currentTimeMillis() - startTime) / 1000
        )
        TeaTrack.trackNewAppEvent("pic_show", param)
    }
}
