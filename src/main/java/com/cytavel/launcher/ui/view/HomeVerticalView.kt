/*
 * Shows one promoted app as a focusable vertical tile and mirrors that app's download and install.
 * freshData stores the position and AppData that the focus listener later reads for scaling and
 * for the selection event. On focus the tile grows, shows its focus background and shadow, and
 * passes itself to the TopViewFocus. On focus loss it shrinks back. The download callbacks switch
 * between the progress overlay and the new-version badge. Installation runs on a worker thread,
 * and hiding the overlay is posted back to the view.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.global.applyFocusState
import com.cytavel.launcher.global.load
import com.cytavel.launcher.global.loadLocalDefault
import com.cytavel.launcher.global.loadRoundedGlobal
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ui.MarqueeView
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File

import kotlin.concurrent.thread

class HomeVerticalView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), IDownloadCallback {
    private val flNewVersion: FrameLayout
    private val imIcon: ImageView
    private val ivItem: ImageView
    private val tvInfoName: MarqueeView
    internal val flDownload: FrameLayout
    private val tvDownload: TextView
    private val pbDownload: ProgressBarView
    /**
     * Position 2 selects the smaller focus scale factors (1.08f and 1.06f instead of 1.12f and
     * 1.1f), and the value is also sent as the "position" field of the tracking event.
     */
    private var mPosition = 1
    /**
     * Last data passed to freshData; while it is null, the selection event carries null title and
     * appName.
     */
    private var mPromotion: AppData? = null
    /**
     * Must be set through setTopFocus before the tile first gains focus, since the focus listener
     * reads it and a lateinit read before assignment throws.
     */
    private lateinit var topViewFocus: TopViewFocus
    private val viewBg: View
    private val viewShadow: ShadowLayout
    private val flParent: RelativeLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.item_home_ad_vertical, this, true)
        ivItem = findViewById(R.id.iv_item)
        tvInfoName = findViewById(R.id.tv_info_name)
        flNewVersion = findViewById(R.id.fl_new_version)
        imIcon = findViewById(R.id.im_icon)
        ImageLoader.displayLocalImage(context, R.drawable.small_default_icon, findViewById(R.id.im_default_icon))
        findViewById<RelativeLayout>(R.id.rl_default_bg).background = ViewUtils.createOtherFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(16),
            0xff354186.toInt(),
            0xff354186.toInt()
        )
        flDownload = findViewById(R.id.fl_download)
        tvDownload = findViewById(R.id.tv_download)
        pbDownload = findViewById(R.id.pb_download)
        viewBg = findViewById(R.id.view_bg_foucs)
        viewBg.background = ViewUtils.createFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(18)
        )
        // These two ids come from the com.velnera.zhuomian R class, not the launcher's own R.
        flParent = findViewById(com.velnera.zhuomian.R.id.fl_parent)
        viewShadow = findViewById(com.velnera.zhuomian.R.id.vshadow)
        viewShadow.setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(18))
        isFocusableInTouchMode = true
        isFocusable = true
        // Focus gain and loss both update the marquee, the shadow and the background first, then
        // apply the branch-specific scaling and visibility.
        this.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            Tracker.onFocusChange(v, hasFocus)
            tvInfoName.setFocus(hasFocus)
            tvInfoName.invalidate()
            viewShadow.applyFocusState(hasFocus)
            ViewUtils.setViewBg(hasFocus, viewBg)
            if (hasFocus) {
                AnimateUtils.scaleViewNew(
                    this,
                    true,
                    if (mPosition == 2) 1.08f else 1.12f,
                    if (mPosition == 2) 1.06f else 1.1f
                )
                TeaTrack.trackNewAppEvent("rightbanner_select", mutableMapOf<String, Any?>(
                    "title" to mPromotion?.name,
                    "appName" to mPromotion?.pkg,
                    "position" to mPosition.toString(),
                ))
                viewBg.visibility = View.VISIBLE
                // Runs after the scale animation and tracking, so the shared TopViewFocus gets the
                // view that just took focus.
                topViewFocus.viewRequest(v)
            } else {
                viewBg.visibility = View.GONE
                // Returns the tile to its normal size, undoing either enlarged scale.
                AnimateUtils.scaleView(this, 1.0f)
            }
        }
    }

    /**
     * Shows the overlay at 0% and hides the badge so the two never appear together while
     * downloading.
     */
    override fun onStart() {
        flDownload.visibility = View.VISIBLE
        flNewVersion.visibility = View.GONE
        pbDownload.show(0)
        tvDownload.text = context.getString(R.string.home_downloading, 0)
    }

    override fun onLoading(current: Long, total: Long) {
        // Multiplying before dividing keeps the Long math exact: current 512, total 2048 gives
        // 51200 / 2048 = 25, while dividing first would give 0 for every current below total.
        val progress = (current * 100 / total).toInt()
        pbDownload.show(progress)
        tvDownload.text = context.getString(R.string.home_downloading, progress)
    }

    override fun onSuccess(file: File) {
        // Forces the label to 100, since the last onLoading call may have reported a lower figure.
        tvDownload.text = context.getString(R.string.home_downloading, 100)
        //开始安装
        thread {
            InstallManager.installApp(App.instance, file, true)
            flDownload.post {
                flDownload.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the overlay and shows the badge without checking hasNewVersion; onError does the same.
     */
    override fun onCancelled() {
        flDownload.visibility = View.GONE
        flNewVersion.visibility = View.VISIBLE
    }

    override fun onError(ex: Throwable) {
        flDownload.visibility = View.GONE
        flNewVersion.visibility = View.VISIBLE
    }

    /**
     * With null info, only the name and main image change, so the icon, badge and overlay keep
     * whatever the earlier data left.
     */
    fun freshData(position: Int, info: AppData?) {
        mPosition = position
        mPromotion = info
        if (info == null) {
            tvInfoName.visibility = View.GONE
            ivItem.loadLocalDefault()
        } else {
            tvInfoName.visibility = View.VISIBLE
            imIcon.load(info.ic)
            val image = info.img ?: ""
            println("~~~~~~start 开始加载VerticalImage图片(${System.currentTimeMillis() - HomeActivity.timeOnCreate}) ${image} ")
            ivItem.loadRoundedGlobal(image)
            if (position == 2) {
                tvInfoName.text = info.name
            } else {
                tvInfoName.text = info.name
            }
            // Clears any overlay left from an earlier download whenever new data arrives.
            flDownload.visibility = View.GONE
            if (info.hasNewVersion()) {
                flNewVersion.visibility = View.VISIBLE
            } else {
                flNewVersion.visibility = View.GONE
            }
        }
    }

    /**
     * Call before the tile can receive focus; see topViewFocus.
     */
    fun setTopFocus(topViewFocus: TopViewFocus) {
        this.topViewFocus = topViewFocus
    }
}
