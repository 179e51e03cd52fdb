/*
 * Runs a compact home screen with a horizontal row of home apps and a vertical list of up to four
 * promoted apps, both filled by refreshHomeConfig when HomeDataPresenter delivers configuration.
 * Clicking an item either opens the installed app or starts a download or update. The downloading*
 * fields remember the app being fetched, so onPackageInstalled can open it and record the launch
 * once it installs. The needDownload* fields remember an app whose installed copy was uninstalled
 * after a failed channel check, so PkgRemoveReceiver can restart its download. initView must run
 * while attached: it creates the presenter and registers the receivers that onDestroy removes.
 */
package com.cytavel.launcher.home.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.Presenter
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.apps.appdialog.AppSelectDialogFragment
import com.cytavel.launcher.apps.fragment.IAppAddListener
import com.cytavel.launcher.boot.BootReceiver
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.global.AppStartup
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.HomeStatusPresenter
import com.cytavel.launcher.home.adapter.HomeAppAdapter
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.manager.AppInfoRepository
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.home.manager.HomeDataPresenter
import com.cytavel.launcher.home.manager.PromotionDataManager
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.DesktopData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.network.module.HomeContentData
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.notice.NoticeViewManager
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.launcher.utils.AuthUtil
import com.cytavel.lib.brv.leanback.rval
import com.cytavel.lib.brv.leanback.rvalSingle
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.util.updateHeight
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadManager
import com.velnera.uicompat.scale.ScaleCalculator
import java.io.File
import jp.wasabeef.blurry.Blurry
import kotlin.concurrent.timer

class MiniHomeFragment : BaseHomeMainFragment(), TopViewFocus {
    private lateinit var mHomeName: TextView
    override lateinit var mHomeAppView: HorizontalGridView
    private lateinit var mHomeArrow2: View
    private lateinit var mProjectionTip: LinearLayout
    private lateinit var mViewLogo: View
    private lateinit var mLinearRightTip: LinearLayout
    private lateinit var mProjectionProgress: ProgressBar
    private lateinit var mProjectionName: TextView
    private lateinit var mFloatGridView: FixedItemVerticalGridView
    private lateinit var mFloatGroup: View


    /**
     * Set only after a successful configuration from the server arrives. From then on
     * refreshHomeConfig ignores further calls, and HomeReceiver stops requesting data again on
     * reconnect.
     */
    private var dataInited = false
    /**
     * Created only by networkStatusCompat; cancelled and cleared in onDestroy.
     */
    private var networkTimer: java.util.Timer? = null

    override var videoIsDownload: Boolean = false

    private val settingDataStore = SettingsDataStore()

    /**
     * Last known connectivity. HomeReceiver compares the fresh state with it so the connect or
     * disconnect toast shows only on a change; initView overwrites the initial true before any
     * receiver runs.
     */
    override var netConnected = true

    /**
     * downloadingAppPos, downloadingAppData and downloadingIsOperation are set together by
     * startDownload and read by onPackageInstalled to open and track the app when that package
     * installs.
     */
    private var downloadingAppPos: Int? = null

    private var downloadingAppData: AppData? = null

    private var downloadingIsOperation: Boolean? = null

    /**
     * needDownloadAppPos, needDownloadAppData and needDownloadIsOperation are set together by
     * checkChannelToOpenApp and consumed by PkgRemoveReceiver once the uninstall it requested
     * completes.
     */
    private var needDownloadAppPos: Int? = null

    private var needDownloadAppData: AppData? = null

    private var needDownloadIsOperation: Boolean? = null

    /**
     * Assigned in refreshHomeConfig before setFloatGridData reads it.
     */
    private lateinit var homeOperationDataList: List<HomeOperationData>
    /**
     * Blur capture of the activity's decor view, made in initView and handed to the app selection
     * dialog; stays null if the fragment had no activity then.
     */
    private var blurry: Blurry.ImageComposer? = null
    //==============================列表===========================================
    override lateinit var homeAppDataList: MutableList<HomeAppData>
    override lateinit var homeAppAdapter: HomeAppAdapter
    //=============================================================================
    override lateinit var mHomeDataPresenter: HomeDataPresenter // 数据拉取类

    /**
     * True between onPause and the next onResume.
     */
    private var hasPaused = false

    override fun getLayoutRes(): Int = R.layout.fragment_home_mini

    override fun initView(view: View) {
        super.initView(view)
        mHomeName = view.findViewById(R.id.homeName)
        mHomeAppView = view.findViewById(R.id.homeAppView)
        mHomeArrow2 = view.findViewById(R.id.homeArrow2)
        mViewLogo = view.findViewById(R.id.view_logo)
        mLinearRightTip = view.findViewById(R.id.ll_right_tip)
        mProjectionTip = view.findViewById(R.id.ll_projection_tip)
        mProjectionProgress = view.findViewById(R.id.pg_download_progress)
        mProjectionName = view.findViewById(R.id.tv_download_name)
        // mFloatGroup is the same view as mFloatGridView, so hiding the group hides the list
        // itself.
        mFloatGridView = view.findViewById<FixedItemVerticalGridView>(R.id.floatGridView).also {
            mFloatGroup = it
        }

        // The same scaled height goes to the grid and to every item view, so the fixed item height
        // the grid assumes matches what each item actually measures; the extra pixel is added on
        // top of the scaled 100.
        val itemHeight = ScaleCalculator.getInstance().scaleHeight(100) + 1

        // Despite its name, this scaled 52 sets the icon's width and height in itemCreated.
        val left = ScaleCalculator.getInstance().scaleHeight(52)
        mFloatGridView.setItemHeight(itemHeight)
        // The bottom margin is scaled with scaleWidth, like the width and left margin.
        mFloatGridView.layoutParams = (mFloatGridView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            width = ScaleCalculator.getInstance().scaleWidth(400)
            leftMargin = ScaleCalculator.getInstance().scaleWidth(96)
            bottomMargin = ScaleCalculator.getInstance().scaleWidth(80)
        }
        mFloatGridView.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM)
        mFloatGridView.verticalSpacing = ScaleCalculator.getInstance().scaleWidth(20)
        val presenter = RvalPresenter(R.layout.item_home_float_app)
        presenter.itemCreated {
            this.view.updateHeight(itemHeight, -1)
            getView<View>(R.id.icon).updateLayoutParams<ViewGroup.MarginLayoutParams> {
                width = left
                height = left
            }
        }
        presenter.itemBind {
        }
        // The position comes from the view holder that contains the clicked view, falling back to
        // the item's index in the list when no holder is found. Position 0 gets the first source
        // label and every other position the second; both are passed on as the from value.
        presenter.itemClick { v ->
            val item = model as AppData
            val groupHolder = mFloatGridView.findContainingViewHolder(this.view)
            val groupPos = groupHolder?.adapterPosition ?: mFloatGridView.rval.indexOf(item)
            onFloatAppClick(v, groupPos, item, if (groupPos == 0) "小窗列表" else "右侧运营位")
        }
        presenter.itemFocusChanged { holder, hasFocus ->

        }
        mFloatGridView.rvalSingle(presenter)
        // The presenter and blur capture exist only when an activity is attached.
        // mHomeDataPresenter is lateinit, so initData below requires initView to run while
        // attached.
        activity?.run {
            mHomeDataPresenter = HomeDataPresenter(this as HomeActivity, this@MiniHomeFragment)
            val window: Window? = this.window
            val view: View? = window?.decorView
            blurry = Blurry.with(this).async().sampling(4).capture(view)
        }
        // Connectivity is read before the first data request so the presenter knows whether to go
        // online. The receivers are registered afterwards, and networkStatusCompat runs last
        // because it depends on netConnected.
        netConnected = NetworkUtil.isConnected(App.instance)
        mHomeDataPresenter.initData(netConnected)
        NoticeViewManager.dealNoticeData()
        mHomeDataPresenter.initNoticeConfig()
        registerMyReceiver()
        networkStatusCompat()
        refreshUsbStatus(UsbFileManager.isMounted())
    }


    /**
     * A null or blank package logs a warning and returns. An app that is missing or has a newer
     * version is tracked and downloaded. Otherwise the channel check may uninstall it and stop
     * here; if not, the app is opened. A blank from sends the rightbanner_click events, and a
     * non-empty one sends windowlist_click with playFrom added.
     */
    private fun onFloatAppClick(v: View, position: Int, data: AppData, from: String) {
        val pkg = data.pkg ?: return
        if (pkg.isBlank()) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "Home: the pkg or the click data is blank.")
            }
            return
        }
        if (!InstallManager.isAppInstalled(App.instance, pkg) || data.hasNewVersion()) {
            //没有安装 或者有版本更新
            val params = AppTrack.trackParamsOfAppData(
                    if (data.hasNewVersion()) "更新应用" else "下载应用", position + 1, data)
            if (from.isBlank()) {
                TeaTrack.trackNewAppEvent("rightbanner_click", params)
                AppTrack.onEventByMoneyballSafely("rightbanner_click", params)
            } else {
                params["playFrom"] = from
                TeaTrack.trackNewAppEvent("windowlist_click", params)
            }
            startDownloadFloatApp(data, position, from)
            AppTrack.trackEvent("recommend_box_download", pkg, "${position + 1}")
        } else {
            //已经安装
            if (!HomeCacheManager.isWhiteChannel() && checkChannelToOpenApp(pkg, data, position)) {
                return
            }
            AppManager.openApp(appData = data, from = from)
            AppTrack.trackEvent("recommend_box_start", pkg, "${position + 1}")

            val params = AppTrack.trackParamsOfAppData("启动应用", data)
            if (TextUtils.isEmpty(from)) {
                TeaTrack.trackNewAppEvent("rightbanner_click", params)
                AppTrack.onEventByMoneyballSafely("rightbanner_click", params)
            } else {
                // This call of trackParamsOfAppData gets no position, so the 1-based position is
                // added to the map here.
                params.put("position", position + 1)
                params["playFrom"] = from
                TeaTrack.trackNewAppEvent("windowlist_click", params)
            }
        }
    }

    /**
     * Downloads only when the package is non-blank. A missing name becomes empty, and the callback
     * receives the package, name, source label and position.
     */
    private fun startDownloadFloatApp(appData: AppData, position: Int, from: String) {
        val pkg = appData.pkg
        if (pkg.isNullOrBlank()) return
        val appName = appData.name ?: ""
        AppStartup.downloadApp(appData, from, StartDownloadFloatAppCallback(pkg, appName, from, position))
    }

    private fun setFloatGridData() {
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_SAMPLE_HOME_FLOAT_APPS)) {
            // Keeps only non-null promotions, in order, and at most four. For example, six
            // operations with two null promotions give four items; if none remain, the list is
            // hidden.
            val sideActions = homeOperationDataList.mapNotNull { it.promotion }.take(4)
            mFloatGridView.rval.setItems(sideActions)
            if (sideActions.isEmpty()) mFloatGroup.visibility = View.GONE else mFloatGroup.visibility = View.VISIBLE
        } else {
            mFloatGroup.visibility = View.GONE
        }

    }

    /**
     * Any failure from the top menu refresh is swallowed so it never reaches the caller, such as
     * initView.
     */
    override fun refreshUsbStatus(isAdded: Boolean) {
        try {
            refreshTopMenuUsbFileItem(isAdded)
        } catch (e: Throwable) {
            // ignored
        }
    }

    /**
     * Consumes the back key only when the top menu overlay is showing, dismissing it with its
     * animation.
     */
    override fun onBackPressed(): Boolean {
        return isOverlayShowing().also {
            if (it) dismissTopMenuOverlayWithAnim()
        }
    }

    /**
     * The arrow animation restarts on every resume, and a top menu overlay left open when the
     * screen was paused is dismissed.
     */
    override fun onResume() {
        hasPaused = false
        super.onResume()
        try {
            startArrowAnimation()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        if (isOverlayShowing()) {
            dismissTopMenuOverlayWithAnim()
        }
    }

    override fun onPause() {
        hasPaused = true
        try {
            stopArrowAnimation()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        super.onPause()
    }

    /**
     * Each teardown step has its own try, so a failure in one step does not skip cancelling the
     * timer, releasing the presenter or unregistering the receivers.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            cancelTopMenuAnim()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        networkTimer?.cancel()
        networkTimer = null
        try {
            mHomeDataPresenter.destory()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        try {
            unregisterReceiver()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    override fun showLeftTip() {
        mLinearRightTip.visibility = View.VISIBLE
    }

    //===========================状态栏菜单========================================
    private fun setupStatusBarMenus() {

    }

    /**
     * Removing and then reposting the delayed stop means the arrow animates for at most 10 seconds
     * after the latest call. A running animator is cancelled before start so it restarts from its
     * first frame instead of continuing.
     */
    private fun startArrowAnimation() {
        try {
            mHomeArrow2.removeCallbacks(mDelayStopArrowAnim)
            mHomeArrow2.postDelayed(mDelayStopArrowAnim, 10000)
            var mAnimator = mArrowAnimator
            if (mAnimator == null) {
                mAnimator = createArrowAnimator()
                mArrowAnimator = mAnimator
            }
            if (mAnimator.isRunning) {
                mAnimator.cancel()
            }
            mAnimator.start()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    private var  mArrowAnimator: Animator? = null

    /**
     * Cancels the animator and drops it, so the next startArrowAnimation builds a fresh one.
     */
    private val  mDelayStopArrowAnim = object : Runnable {
        override fun run() {
            try {
                mArrowAnimator?.cancel()
            } catch (e: Throwable) {
                Log.w("Lib", "trySilent: $e", e)
            }
            mArrowAnimator = null
        }
    }

    /**
     * Removes the pending delayed stop first, then runs the stop immediately on the calling
     * thread.
     */
    private fun stopArrowAnimation() {
        try {
            mHomeArrow2.removeCallbacks(mDelayStopArrowAnim)
            mDelayStopArrowAnim.run()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    /**
     * Moves the arrow from 0 to 5 pixels down while its alpha goes from 0.6 to 1.0, over 1000 ms.
     * REVERSE with INFINITE repeat makes one full down-and-up cycle take 2 seconds, repeating
     * until cancelled.
     */
    private fun createArrowAnimator(): Animator {
        return ObjectAnimator.ofPropertyValuesHolder(mHomeArrow2,
                PropertyValuesHolder.ofFloat("translationY", 0f, 5f),
                PropertyValuesHolder.ofFloat("alpha", 0.6f, 1.0f)
        ).apply {
            duration = 1000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    private fun networkStatusCompat() {
        // Applies only when the fragment starts disconnected on the one brand and model matched
        // here; the timer fires every 1000 ms from the start.
        if (!netConnected && "Letv" == Build.BRAND && "Letv U4" == Build.MODEL) {
            // Poll the connection state on this device model until it is connected
            networkTimer = timer(name = "networkLoop", initialDelay = 0L, period = 1000L) {
                // The timer body runs on the timer's own thread, so the receiver is invoked on the
                // UI thread with a null intent, which HomeReceiver does not read. The timer
                // cancels itself even when no activity is attached.
                if (NetworkUtil.isConnected(App.instance)) {
                    cancel()
                    activity?.runOnUiThread {
                        homeReceiver.onReceive(App.instance, null)
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a context; in that case both lateinit receivers stay unset, and the
     * unregister in onDestroy fails inside its try.
     */
    private fun registerMyReceiver() = context?.run {
        homeReceiver = HomeReceiver()
        registerReceiver(homeReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        pkgRemoveReceiver = PkgRemoveReceiver()
        // Package-removed broadcasts carry a package: URI, so the filter needs the "package" data
        // scheme to match them at all.
        registerReceiver(pkgRemoveReceiver, IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply {
            addDataScheme("package")
        })
    }

    private fun unregisterReceiver() = context?.run {
        unregisterReceiver(homeReceiver)
        unregisterReceiver(pkgRemoveReceiver)
    }

    override fun refreshWeather(weatherResponse: WeatherResponse) {
        refreshTopMenuWeather(weatherResponse)
    }

    override fun setMiniFragmentWeatherUi(weatherResponse: WeatherResponse) {
    }

    /**
     * Each call before dataInited rebuilds both lists and the home adapter. Only a successful
     * result with isServer true sets dataInited and tries to start the boot app, so earlier
     * results can still be replaced later. The top menu list and the second-screen data are
     * refreshed even when isSuccess is false.
     */
    override fun refreshHomeConfig(operation: List<HomeOperationData>, app: List<HomeAppData>,
                                   secondScreen: List<SecondScreenData>?,
                                   contentData: List<HomeContentData>?, desktopData: DesktopData?,
                                   noticeData: NoticeData?, screenData: AppData?, isSuccess: Boolean, isServer: Boolean) {

        if (dataInited) return
        this.homeOperationDataList = operation
        // Copied into a mutable list because addApp and removeApp replace entries by index.
        this.homeAppDataList = app.toMutableList()
        setupUIElement()
        if (isSuccess) {
            val appName = desktopData?.appName
            // Falls back to the app_name string when the desktop data gives no name or a blank
            // one.
            mHomeName.text = if (appName.isNullOrBlank()) App.instance.getString(R.string.app_name) else appName
            mScreenData = screenData
            if (isServer) {
                dataInited = true
                BootReceiver.log { "refreshHomeConfig" }
                AppStartup.tryStartBootAppOnHome()
            }
        }
        resetTopMenuList()

        ((activity as? HomeActivity)?.mAllAdTopListener)?.onUpdateAllAdListener(secondScreen)
    }

    /**
     * 初始化用户界面元素
     */
    private fun setupUIElement() {
        setupHomeApp()
        setFloatGridData()
    }


    /**
     * Creates a new adapter on each call, while attached, and binds the current homeAppDataList.
     * Spacing and both side margins use a dimension's pixel size passed through scaleWidth.
     */
    private fun setupHomeApp() {
        activity?.run {
            homeAppAdapter = HomeAppAdapter(this)
        }
        homeAppAdapter.setData(homeAppDataList)
        mHomeAppView.setHorizontalSpacing(ScaleCalculator.getInstance().scaleWidth(mHomeAppView.context.resources.getDimensionPixelSize(R.dimen.home_app_rv_item_horizontal_padding)))
        mHomeAppView.setLayoutParams((mHomeAppView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            val margin = ScaleCalculator.getInstance().scaleWidth(mHomeAppView.context.resources.getDimensionPixelSize(R.dimen.home_app_rv_horizontal_margin))
            rightMargin = margin
            leftMargin = margin
        })
        mHomeAppView.adapter = homeAppAdapter

        homeAppAdapter.setOnItemViewClickedListener { itemView: View, pos: Int, vh: Presenter.ViewHolder, item: Any? ->
            onClickAppItem(itemView, pos, vh, item)
        }

        homeAppAdapter.setItemKeyListener (HomeAppKeyListener(this))


        // The holder of the focused item is kept as clickHolder, and the adapter updates that
        // item's focus look.
        homeAppAdapter.setOnItemViewFocusedListener { itemView, vh, item, position, hasFocus ->
            if (hasFocus) {
                clickHolder = vh
            }
            homeAppAdapter.changeFocus(vh, hasFocus)
        }
        // Returning true tells the adapter the border move was handled; any other overstep value
        // returns false.
        homeAppAdapter.setOverstepBorderListener { _, _, overstep ->
            // 3: the focus moved past the bottom border
            if (overstep == 3) {
                TeaTrack.onEvent("second_down")
                tryToNextPage()
                true
            } else {
                false
            }
        }
    }

    /**
     * Reads the entry from homeAppDataList by the adapter position, so the list and adapter must
     * keep the same order. The entry for all apps goes to the next page. A local entry opens its
     * installed app, or starts an update if a newer promotion exists, or offers the app picker
     * when nothing is installed. A promotion entry opens if installed and current, and otherwise
     * downloads.
     */
    private fun onClickAppItem(itemView: View, pos: Int, vh: Presenter.ViewHolder, item: Any?) {
        val data = homeAppDataList[pos]
        clickHolder = vh
        if (data.isAll) {
            TeaTrack.onEvent("allapp_click")
            tryToNextPage()
        } else {
            val promotionAppData = data.promotion
            if (promotionAppData == null) {
                val appId = data.appId
                if (appId != null && InstallManager.isAppInstalled(App.instance, appId)) {
                    val appData = PromotionDataManager.allPromotions[appId]

                    if (appData != null && appData.hasNewVersion()) {
                        // Passes null isOperation and position -1. onPackageInstalled still opens
                        // the app, but records no event because tracking needs a non-null
                        // isOperation; -1 also skips the position-0 single-download check.
                        startDownload(appData, null, -1, vh as? IDownloadCallback)
                    } else {
                        AppManager.openApp(pkgName = appId, from = "常用运营位")
                    }
                } else {
                    val info = context?.let { AppManager.getAppInfoFromPkgName(it, data.appId) }
                    showSelectAppDialog(pos, info?.name)
                }
            } else {
                val pkg = promotionAppData.pkg
                pkg?.let { pckg ->
                    if (InstallManager.isAppInstalled(App.instance, pckg) && !promotionAppData.hasNewVersion()) {
                        AppManager.openApp(appData = promotionAppData, from = "常用运营位")
                        AppTrack.trackEvent("common_box_start", pckg, "${pos + 1}")
                    } else {
                        startDownload(promotionAppData, false, pos, vh as? IDownloadCallback)
                        AppTrack.trackEvent("common_box_download", pckg, "${pos + 1}")
                    }
                }
            }
        }
    }

    /**
     * Returns false unless the package is one of the three listed and its plugin channel check
     * returns false; a null result counts as a match. On a mismatch it shows a toast, saves the
     * app with isOperation true, requests the uninstall and returns true. PkgRemoveReceiver then
     * restarts the download when the removal broadcast arrives.
     */
    private fun checkChannelToOpenApp(pkgName: String, appData: AppData, position: Int): Boolean {
        when (pkgName) {
            "com.ktcp.video" -> {
                PluginManager.checkTxChannel()?.takeIf { !it }?.let {
                    App.instance.toast(R.string.home_channel_not_match)
                    needDownloadAppData = appData
                    needDownloadAppPos = position
                    needDownloadIsOperation = true

                    // 卸载已安装的
                    InstallManager.uninstallApp(App.instance, pkgName, true)
                    return true
                }
            }
            "com.gitvdemo.video" -> {
                PluginManager.checkIqiChannel()?.takeIf { !it }?.let {
                    App.instance.toast(R.string.home_channel_not_match)
                    needDownloadAppData = appData
                    needDownloadAppPos = position
                    needDownloadIsOperation = true

                    // 卸载已安装的
                    InstallManager.uninstallApp(App.instance, pkgName, true)

                    return true
                }
            }
            "com.cibn.tv" -> {
                PluginManager.checkYkChannel()?.takeIf { !it }?.let {
                    App.instance.toast(R.string.home_channel_not_match)
                    needDownloadAppData = appData
                    needDownloadAppPos = position
                    needDownloadIsOperation = true

                    // 卸载已安装的
                    InstallManager.uninstallApp(App.instance, pkgName, true)

                    return true
                }
            }
        }

        return false
    }

    override var clickHolder: Presenter.ViewHolder? = null    // 点击的app的holder

    /**
     * The slot index travels to the dialog as "add_index". The dialog is shown only with an
     * attached activity, and a chosen app is added and then dismisses the dialog.
     */
    override fun showSelectAppDialog(position: Int, name: String?) {
        val bundle = Bundle().apply {
            putInt("add_index", position)
        }
        val dialog = AppSelectDialogFragment(blurry, name)
        dialog.arguments = bundle
        activity?.run {
            val supportFragmentManager = supportFragmentManager
            supportFragmentManager?.run {
                dialog.show(supportFragmentManager, "AppSelectDialogFragment")
            }
        }
        dialog.setOnAppListener(object : IAppAddListener {
            override fun onAddApp(intent: Intent) {
                addApp(intent)
                dialog.dismissAllowingStateLoss()
            }
        })
        dialog.setListener(SelectAppDismiss(this))
    }


    /**
     * Saves the choice, records the package of any promotion that previously held the slot as
     * removed, swaps in a local entry and rebinds just that item. The Unit payload asks for a
     * partial rebind. Any exception, such as an out-of-range index, is printed and the remaining
     * steps are skipped.
     */
    private fun addApp(intent: Intent) {
        try {
            val index = intent.getIntExtra("add_index", -1)
            val appId = intent.getStringExtra("package_name")
            AppInfoRepository.setHomeLocalAppConfig(index, appId)
            (homeAppDataList.getOrNull(index)?.promotion)?.run {
                AppInfoRepository.setHomeRemovedPkg(index, pkg)
            }
            homeAppDataList[index] = AppInfoRepository.newHomeLocalAppData(index, appId ?: "")
            homeAppAdapter.replace(index, homeAppDataList[index])
            homeAppAdapter.notifyItemChanged(index, Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    /**
     * Works like addApp, but clears the slot: no saved package and an empty local entry.
     */
    override fun removeApp(index: Int, homeAppData: HomeAppData) {
        homeAppData.promotion?.run {
            AppInfoRepository.setHomeRemovedPkg(index, pkg)
        }
        AppInfoRepository.setHomeLocalAppConfig(index, null)
        homeAppDataList[index] = AppInfoRepository.newHomeLocalAppData(index, "")
        homeAppAdapter.replace(index, homeAppDataList[index])
        homeAppAdapter.notifyItemChanged(index, Unit)

    }

    /**
     * Prefers the float list when it is visible and has at least one item; otherwise the home row
     * takes focus.
     */
    override fun setPreferredDefaultFocus() {
        if (mFloatGroup.visibility == View.VISIBLE &&
                mFloatGridView.rval.itemCount > 0) {
            mFloatGridView.requestFocus()
        } else {
            mHomeAppView.requestFocus()
        }
    }


    override fun viewDiscardFocus() {
    }

    override fun viewRequest(view: View) {
    }

    override fun viewDirection(direction: Int) {
    }

    override fun onPackageInstalled(pkgName: String) {
        super.onPackageInstalled(pkgName)
        try {
            // Rebinds the float item for the installed package, if one is present, so it can show
            // its new state.
            val indexOf = mFloatGridView.rval.indexOf { it is AppData && it.pkg == pkgName }
            if (indexOf >= 0) {
                mFloatGridView.rval.notifyItemChanged(indexOf)
            }
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        // The home list exists only after refreshHomeConfig has run; before that, only the float
        // list is refreshed.
        if (!this@MiniHomeFragment::homeAppDataList.isInitialized) return

        homeAppDataList.forEachIndexed { position, homeAppData ->
            if (pkgName == homeAppData.appId) {
                homeAppAdapter.notifyItemChanged(position, Unit)
            }
        }

        // If the installed package is the one startDownload recorded, it is opened. A launch is
        // tracked as recommend or common according to isOperation, and the download state is
        // cleared so a later install of the same package does not open it again.
        downloadingAppData?.let {
            if (pkgName == it.pkg) {
                AppManager.openApp(appData = it)

                // 打开应用相关埋点
                downloadingAppPos?.let { pos ->
                    downloadingIsOperation?.let { isOperation ->
                        if (isOperation) {
                            AppTrack.trackEvent("recommend_box_start", pkgName, (pos + 1).toString())

                        } else {
                            AppTrack.trackEvent("common_box_start", pkgName, (pos + 1).toString())
                        }
                    }
                }

                downloadingAppPos = null
                downloadingIsOperation = null
                downloadingAppData = null
                // The event and the deletion run on a new thread. The deleted file is the
                // filesDir/<md5>.apk path that startDownload wrote, e.g. md5 "abc" gives
                // filesDir/abc.apk.
                Thread(Runnable {
                    TeaTrack.trackNewAppEvent("deletewindow_click", mutableMapOf("isSelect" to "否", "controls" to "删除"))
                    IOUtil.deleteFileOrDir(File(App.instance.filesDir, it.md5 + ".apk"))
                }).start()
            }
        }
    }

    /**
     * Runs only with an attached activity. Position 0 is refused with a toast while
     * videoIsDownload is set. Otherwise the package, url, md5 and name must all be non-blank, or
     * nothing happens. The download state is recorded before the download starts, so the install
     * broadcast can be matched to it.
     */
    private fun startDownload(appData: AppData, isOperation: Boolean?, pos: Int, idc: IDownloadCallback?) = activity?.run {
        val pkg = appData.pkg
        val url = appData.url
        val md5 = appData.md5
        val name = appData.name
        // 网络视频需要限制只能一个下载
        if (pos == 0 && videoIsDownload) {
            toast("有任务下载中,请稍等")
        } else if (!pkg.isNullOrBlank() && !url.isNullOrBlank() && !md5.isNullOrBlank() && !name.isNullOrBlank()) {
            downloadingIsOperation = isOperation
            downloadingAppPos = pos
            downloadingAppData = appData

            UmengTrack.trackHomeRecStartDownload(baseContext, pkg, name)

            val downloadManager = DownloadManager.getInstance(baseContext)
            downloadManager.startDownload(
                    AuthUtil.authUrl(url), md5, md5, appData.size, (filesDir.absolutePath + File.separator
                    + md5 + ".apk"), HttpHeader.downloadHeader,
                    StartDownloadCallback(this, pkg, name,this@MiniHomeFragment, appData, pos, isOperation, idc)
            )
        }
    }

    override fun onReginSelectDialogDismiss() {
        mHomeDataPresenter.refreshWeather(null)
    }

    inner class PkgRemoveReceiver : BroadcastReceiver() {

        /**
         * Takes the removed package from the scheme-specific part of the package: URI. Nothing is
         * done before the home list exists or when the package is blank.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (!::homeAppDataList.isInitialized) return
            val pkg = intent?.data?.schemeSpecificPart ?: ""
            if (pkg.isBlank()) return
            needDownloadAppData?.run {
                val position = needDownloadAppPos
                val isOperation = needDownloadIsOperation
                // Restarts a download saved by checkChannelToOpenApp only when all three fields
                // are set and the package matches. The source label follows the same position rule
                // as the float list click, and the fields are cleared so the download starts once.
                if (position != null && isOperation != null && pkg == this.pkg) {
                    val from = if (position == 0) "小窗列表" else "右侧运营位"
                    UmengTrack.trackHomeRecStartDownload(context, this.pkg, this.name ?: "")
                    startDownloadFloatApp(this, position, from)
                    needDownloadAppData = null
                    needDownloadAppPos = null
                    needDownloadIsOperation = null
                    AppTrack.trackEvent("recommend_box_download", pkg, "${position + 1}")
                }
            }
            // pos counts in step with the list so it equals each entry's index. Slots showing the
            // removed package are cleared, but only while no download is in progress.
            var pos = 0
            homeAppDataList.forEach { homeAppData ->
                if (downloadingAppData == null && pkg == homeAppData.appId) {
                    removeApp(pos, homeAppData)
                }
                pos++
            }
            // When the removed package is the one downloading, its position and operation flag are
            // cleared but its data is kept. A later install still opens the app, but no launch
            // event is recorded.
            downloadingAppData?.let {
                if (pkg == it.pkg) {
                    downloadingAppPos = null
                    downloadingIsOperation = null
                }
            }
        }
    }

    inner class HomeReceiver : BroadcastReceiver() {
        /**
         * Also called from the polling timer with null context and intent; neither is read. Each
         * connected broadcast records launch_dau. Only a change from disconnected shows the toast
         * and, before dataInited, requests the data and notice configuration again. The network
         * state view is refreshed every time, and netConnected is updated last so the comparison
         * uses the previous value.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val connected = NetworkUtil.isConnected(App.instance)
            if (connected) {
                AppTrack.onEventByMoneyballSafely("launch_dau", null)
                if (connected != netConnected) {
                    activity?.toast(R.string.home_net_connected)
                    if (!dataInited) {
                        mHomeDataPresenter.initData(true)
                        mHomeDataPresenter.initNoticeConfig()
                    }
                }
            } else {
                if (connected != netConnected) activity?.toast(R.string.home_net_disconnected)
                if (dataInited) {
                } else {
                }
            }
            refreshNetworkState()
            netConnected = connected
        }
    }

    /**
     * Both receivers are assigned in registerMyReceiver and unregistered in onDestroy.
     */
    private lateinit var homeReceiver: HomeReceiver
    private lateinit var pkgRemoveReceiver: PkgRemoveReceiver

    override fun startDownloadRecommend(appData: AppData, from: String) {

    }
}
