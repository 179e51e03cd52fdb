/*
 * Runs a compact TV home page that shows a clock, date, week, weather and a horizontal row of home
 * app slots. A click on a slot opens an installed app, downloads a promoted APK, or lets the user
 * pick an app for an empty slot. initView creates a HomeDataPresenter, which calls back into
 * refreshHomeConfig, refreshWeather and setMiniFragmentWeatherUi. The app row and its adapter
 * exist only after refreshHomeConfig has run setupHomeApp. The download fields are set in
 * startDownload and read back in onPackageInstalled and in the package-removed receiver. Receivers
 * registered in initView and unregistered in onDestroy watch connectivity, system-dialog closing
 * and package removal.
 */
package com.cytavel.launcher.home.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.Presenter

import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.apps.appdialog.AppSelectDialogFragment
import com.cytavel.launcher.apps.fragment.IAppAddListener
import com.cytavel.launcher.base.OnDialogDismissListener
import com.cytavel.launcher.base.focus.FocusView
import com.cytavel.launcher.boot.BootReceiver
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.global.AppStartup
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.adapter.HomeAppAdapter
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.manager.AppInfoRepository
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
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.launcher.utils.AuthUtil
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.cytavel.tvcore.ui.TextClockView2
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadManager
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File

import jp.wasabeef.blurry.Blurry

import java.util.Timer

/**
 * Home page fragment; its TopViewFocus direction, request and discard callbacks have empty bodies
 * here.
 */
class MiniHomeFragment2 : BaseHomeMainFragment(),TopViewFocus{
    /**
     * Set to true in onPause and back to false at the start of onResume.
     */
    private var hasPaused = false

    override fun getLayoutRes(): Int = R.layout.fragment_home_mini2

    /**
     * These three lateinit fields are filled by refreshHomeConfig, setupHomeApp and initView.
     * Reading them earlier throws, so the install and package-removed paths first check
     * isInitialized on homeAppDataList.
     */
    override lateinit var homeAppAdapter: HomeAppAdapter
    override lateinit var homeAppDataList: MutableList<HomeAppData>
    override lateinit var mHomeAppView: HorizontalGridView

    private lateinit var homeOperationDataList: List<HomeOperationData>
    override lateinit var mHomeDataPresenter: HomeDataPresenter
    /**
     * While true, startDownload refuses a download for slot 0 and shows a toast instead.
     */
    override var videoIsDownload = false


    private lateinit var mHomeName: TextView
    private lateinit var timeTitle: TextView
    private lateinit var tv_date: TextView
    private lateinit var tv_week: TextView
    private lateinit var im_weather2: ImageView
    private lateinit var tv_address: TextView
    private lateinit var tv_weather2: TextView
    private lateinit var llTimeWeather: LinearLayout
    private lateinit var mainClock: TextClockView2
    private lateinit var mLinearRightTip: LinearLayout
    private lateinit var mProjectionTip: LinearLayout
    private lateinit var mProjectionProgress: ProgressBar
    private lateinit var mProjectionName: TextView
    private lateinit var mViewLogo: View

    private lateinit var mHomeArrow2: View
    /**
     * Created lazily by startArrowAnimation and set back to null by mDelayStopArrowAnim, so each
     * restart after a stop builds a fresh animator.
     */
    private var mArrowAnimator: Animator? = null

    /**
     * Holds a blurred capture of the activity's decor view, sampled at 1/4, which is handed to
     * AppSelectDialogFragment. It stays null if initView ran without an activity.
     */
    private var blurry: Blurry.ImageComposer? = null
    /**
     * Created only by networkStatusCompat and cancelled in onDestroy.
     */
    private var networkTimer: Timer? = null
    /**
     * The single download that startDownload tracks. A new startDownload overwrites these three
     * fields, and onPackageInstalled clears them when the matching package installs.
     */
    private var downloadingAppData: AppData? = null
    private var downloadingAppPos: Int? = null
    private var downloadingIsOperation: Boolean? = null
    /**
     * A pending download. When all three fields are non-null and the removed package matches,
     * PkgRemoveReceiver starts the download and clears them.
     */
    private var needDownloadAppData: AppData? = null
    private var needDownloadAppPos: Int? = null
    private var needDownloadIsOperation: Boolean? = null
    /**
     * Becomes true once server data has been applied. After that, refreshHomeConfig returns at
     * once and a reconnect no longer re-requests data.
     */
    private var dataInited = false
    private lateinit var homeReceiver: HomeReceiver
    private lateinit var pkgRemoveReceiver: PkgRemoveReceiver
    private var settingDataStore = SettingsDataStore()
    /**
     * The last connectivity value HomeReceiver has seen; it is compared with each new value so
     * that toasts appear only on changes.
     */
    override var netConnected = true
    /**
     * Holds the view holder that was last clicked or focused in the app row.
     */
    override var clickHolder: Presenter.ViewHolder? = null


    /**
     * The order matters here. Views are bound first, then the presenter is created, then initData
     * runs on it. mHomeDataPresenter is assigned only inside activity?.let, so the fragment must
     * be attached to a HomeActivity, because the cast throws for any other activity.
     */
    override fun initView(view: View) {
        super.initView(view)
        mLinearRightTip = view.findViewById(R.id.ll_right_tip)
        mHomeAppView = view.findViewById(com.velnera.zhuomian.R.id.homeAppView)
        mHomeArrow2=view.findViewById(R.id.homeArrow2)
        mProjectionTip = view.findViewById(R.id.ll_projection_tip)
        mProjectionProgress = view.findViewById(R.id.pg_download_progress)
        mProjectionName = view.findViewById(R.id.tv_download_name)
        mViewLogo = view.findViewById(R.id.view_logo)
        mHomeName = view.findViewById(R.id.homeName)
        timeTitle = view.findViewById(R.id.timeTitle)
        llTimeWeather = view.findViewById(R.id.llTimeWeather)
        mainClock = view.findViewById(R.id.mainClock)
        llTimeWeather.setOnClickListener {
            llTimeWeatherClick()
        }
        tv_date = view.findViewById(R.id.tv_date)
        tv_week = view.findViewById(R.id.tv_week)
        im_weather2 = view.findViewById(R.id.im_weather2)
        tv_weather2 = view.findViewById(R.id.tv_weather2)
        tv_address = view.findViewById(R.id.tv_address)
        // A null language leaves the clock on its default language.
        val language = settingDataStore.language
        language?.let {
            mainClock.setLanguage(it)
        }
        // The clock writes its formatted time, date and weekday into these three TextViews.
        mainClock.setTimeText(timeTitle)
        mainClock.setDateText(tv_date)
        mainClock.setWeekText(tv_week)
        activity?.let { fragmentActivity ->
            val homeActivity = fragmentActivity as HomeActivity
            mHomeDataPresenter = HomeDataPresenter(homeActivity, this)
            // 通过window获取并截取背景图
            blurry = Blurry.with(fragmentActivity).async().sampling(4).capture(homeActivity.window?.decorView)
        }
        // Connectivity is captured before initData so the presenter knows whether to fetch;
        // HomeReceiver later compares new events against this value.
        netConnected = NetworkUtil.isConnected(App.getInstance())
        mHomeDataPresenter.initData(netConnected)
        NoticeViewManager.dealNoticeData()
        mHomeDataPresenter.initNoticeConfig()
        // Both receivers registered here are released in onDestroy via unregisterReceiver.
        registerMyReceiver()
        networkStatusCompat()
        refreshUsbStatus(UsbFileManager.isMounted())
    }

    /**
     * Opens the region dialog; its dismissal triggers a weather refresh through
     * onReginSelectDialogDismiss. Any failure, such as requireActivity throwing on a detached
     * fragment, is caught and shown as a toast with the message, or with the exception's toString
     * when the message is empty.
     */
    private fun llTimeWeatherClick(){
        runCatching {
            val fm = requireActivity().supportFragmentManager
            val regionSelectDialog = RegionSelectDialog()
            regionSelectDialog.setOnDialogDismissListener(object : OnDialogDismissListener{
                override fun onDismiss() {
                    onReginSelectDialogDismiss()
                }
            })
            regionSelectDialog.show(fm,"RegionSelectDialog")
        }.exceptionOrNull()?.let {
            it.printStackTrace()
            val message = it.message
            requireContext().toast(if (message.isNullOrEmpty()) it.toString() else message)
        }
    }

    //刷新首页UI及数据
    override fun refreshHomeConfig(
        operation: List<HomeOperationData>,
        app: List<HomeAppData>,
        secondScreen: List<SecondScreenData>?,
        contentData: List<HomeContentData>?,
        desktopData: DesktopData?,
        noticeData: NoticeData?,
        screenData: AppData?,
        isSuccess: Boolean,
        isServer: Boolean
    ) {
        Log.i("kanyunlog","MiniHomeFragment2 刷新本页")
        // Once server data has locked the page, later calls are dropped, including ones that carry
        // local or cached data.
        if (dataInited) {
            return
        }
        this.homeOperationDataList = operation
        // Copied into a mutable list so that addApp and removeApp can replace single slots.
        this.homeAppDataList = app.toMutableList()
        // Builds a new adapter on every accepted call.
        setupHomeApp()
        if(isSuccess){
            // Falls back to the app_name string when desktopData or its appName is null or blank.
            mHomeName.text = if(desktopData?.appName.isNullOrBlank()) App.getInstance().getString(R.string.app_name) else desktopData?.appName
            mScreenData = screenData
            // Only server data sets dataInited, so a successful local load can still be replaced
            // later when the server answers.
            if (isServer) {
                dataInited = true
                BootReceiver.log { "MiniHomeFragment2 refreshHomeConfig from server" }
                AppStartup.tryStartBootAppOnHome()
            }
        }
        // These run even when isSuccess is false, so the top menu and the second-screen listener
        // are refreshed on failure too.
        resetTopMenuList()
        (activity as? HomeActivity)?.let {
            it.mAllAdTopListener?.onUpdateAllAdListener(secondScreen)
        }
    }

    private fun setupHomeApp() {
        Log.i("kanyunlog","MiniHomeFragment2 展示常用应用")
        // If the activity is null, the previous adapter is reused; on a first call with no
        // activity, the next line throws.
        activity?.let {
            homeAppAdapter = HomeAppAdapter(it)
        }
        homeAppAdapter.setData(homeAppDataList)
        // Spacing and margins come from dimension resources scaled by ScaleCalculator, so the row
        // keeps its proportions at other resolutions.
        mHomeAppView.horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(mHomeAppView.context.resources.getDimensionPixelSize(R.dimen.home_app_rv_item_horizontal_padding))
        // This cast assumes the grid's parent uses margin layout params.
        val theLayoutParams = mHomeAppView.layoutParams as ViewGroup.MarginLayoutParams
        theLayoutParams.leftMargin =
            ScaleCalculator.getInstance().scaleWidth(mHomeAppView.context.resources.getDimensionPixelSize(R.dimen.home_app_rv_horizontal_margin))
        theLayoutParams.rightMargin =
            ScaleCalculator.getInstance().scaleWidth(mHomeAppView.context.resources.getDimensionPixelSize(R.dimen.home_app_rv_horizontal_margin))
        mHomeAppView.layoutParams = theLayoutParams
        mHomeAppView.adapter = homeAppAdapter
        homeAppAdapter.setOnItemViewClickedListener(object : OnItemViewClickedListener {
            override fun onItemClicked(
                containerView: View,
                position: Int,
                vh: Presenter.ViewHolder,
                item: Any
            ) {
                onClickAppItem(containerView, position, vh, item)
            }
        })
        // The key listener gets this fragment so key handling can call back into it.
        homeAppAdapter.setItemKeyListener(HomeAppKeyListener(this))
        homeAppAdapter.setOnItemViewFocusedListener(object :OnItemViewFocusedListener{
            override fun onItemFocusChanged(
                containerView: View,
                vh: Presenter.ViewHolder,
                item: Any,
                position: Int,
                hasFocus: Boolean
            ) {
                Log.i("kanyunlog","MiniHomeFragment2 OnItemViewFocusedListener position $position hasFocus $hasFocus")
                if(hasFocus){
                    // The focused holder is also kept as clickHolder, not only the clicked one.
                    clickHolder = vh
                }
                // The adapter updates the holder's focused look for both gaining and losing focus.
                homeAppAdapter.changeFocus(vh,hasFocus)
            }
        })
        homeAppAdapter.setOverstepBorderListener(object : OverstepBorderListener{
            override fun onOverstepBorder(
                containerView: View,
                viewHolder: Presenter.ViewHolder,
                overstep: Int
            ): Boolean {
                Log.i("kanyunlog","MiniHomeFragment2 setOverstepBorderListener overstep $overstep")
                // 3 表示向下越界，进入下一页
                if (overstep == 3) {
                    TeaTrack.onEvent("second_down")
                    tryToNextPage()
                    // Returning true consumes the move; other overstep values return false and
                    // keep default focus handling.
                    return true
                }
                return false
            }
        })
    }

    /**
     * Chooses an action per slot. An "all" item goes to the next page. With no promotion and an
     * installed appId, a newer promoted version is downloaded, otherwise the app opens. With no
     * promotion and a missing or uninstalled appId, the app picker opens. A promotion with a pkg
     * opens when installed and current, and downloads otherwise. A promotion with a null pkg does
     * nothing.
     */
    private fun onClickAppItem(containerView: View, position: Int, vh: Presenter.ViewHolder, item: Any){
        Log.i("kanyunlog","MiniHomeFragment2 onClickAppItem position $position")
        val i: Int = position
        val mAppData: HomeAppData = homeAppDataList[i]
        clickHolder=vh
        if (mAppData.isAll) {
            TeaTrack.onEvent("allapp_click")
            tryToNextPage()
        } else {
            //如果promotion数据为空，就用接口中的appId启动，并先判断是否下载
            if (mAppData.promotion == null) {
                if (mAppData.appId != null && InstallManager.isAppInstalled(
                        App.getInstance(),
                        mAppData.appId.toString()
                    )
                ) {
                    val data: AppData? =
                        PromotionDataManager.getAllPromotions()[mAppData.appId.toString()]
                    if (data != null && data.hasNewVersion()) {
                        // Passing pos -1 with isOperation null skips the slot-0 guard, and
                        // onPackageInstalled will open the app but send no tracking event. The
                        // holder becomes the progress callback only if it implements
                        // IDownloadCallback.
                        startDownload(data, isOperation = null, pos = -1,vh as? IDownloadCallback)
                    } else {
                        mAppData.appId?.let {
                            AppManager.openApp(pkgName = it, from = "常用运营位")
                        }
                    }
                } else {
                    // The name is the installed label for appId, or null when there is no context
                    // or no match.
                    showSelectAppDialog(
                        i, context?.let {
                            AppManager.getAppInfoFromPkgName(
                                it,
                                mAppData.appId
                            )
                        }?.name
                    )
                }
            } else {
                val appData: AppData = mAppData.promotion!!
                if (appData.pkg != null) {
                    if (InstallManager.isAppInstalled(App.getInstance(), appData.pkg)) {
                        if (appData.hasNewVersion()) {
                            startDownload(data = appData, isOperation = false, pos = i,vh as? IDownloadCallback)
                            // Tracking positions are 1-based: a click on slot i = 2 reports "3".
                            AppTrack.trackEvent("common_box_download", appData.pkg, "${i + 1}")
                        } else {
                            AppManager.openApp(appData = appData, from = "常用运营位")
                            AppTrack.trackEvent("common_box_start", appData.pkg, "${i + 1}")
                        }
                    } else {
                        startDownload(data = appData, isOperation = false, pos = i,vh as? IDownloadCallback)
                        AppTrack.trackEvent("common_box_download", appData.pkg, "${i + 1}")
                    }
                }
            }
        }
    }

    /**
     * Records which download is in flight and hands it to DownloadManager. The APK is written to
     * filesDir/<md5>.apk, the same path onPackageInstalled deletes after installation. The md5 is
     * passed twice, and StartDownloadCallback receives this fragment along with the slot data.
     */
    private fun startDownload(
        data: AppData,
        isOperation: Boolean?,
        pos: Int,
        callback : IDownloadCallback? = null
    ) {
        // Returns quietly when the fragment is detached.
        val activity = activity ?: return
        Log.i("kanyunlog","MiniHomeFragment2 startDownload name ${data.name}")
        val pkg = data.pkg
        val url = data.url
        val md5 = data.md5
        val name = data.name
        if (pos == 0 && videoIsDownload) {
            activity.toast("有任务下载中,请稍等")
            return
        }
        // If any field is missing, nothing starts and the earlier downloading state is left as it
        // was.
        if(pkg.isNullOrBlank() || url.isNullOrBlank() || md5.isNullOrBlank() || name.isNullOrBlank()){
            return
        }
        // Set before the download begins so onPackageInstalled can match the package and report
        // the right slot.
        downloadingIsOperation = isOperation
        downloadingAppPos = pos
        downloadingAppData = data
        UmengTrack.trackHomeRecStartDownload(activity.baseContext, pkg, name)
        DownloadManager.getInstance(activity.baseContext).startDownload(
            AuthUtil.authUrl(url), md5, md5, data.size,
            activity.filesDir.absolutePath + File.separator + md5 + ".apk",
            HttpHeader.downloadHeader,
            StartDownloadCallback(
                activity,
                pkg,
                name,
                this,
                data,
                pos,
                isOperation,
                callback
            )
        )
    }

    /**
     * The slot index travels in the "add_index" extra, and addApp reads the same key back from the
     * result intent. If the activity is null the dialog is not shown, though the listeners below
     * are still attached.
     */
    override fun showSelectAppDialog(position: Int, name: String?) {
        Log.i("kanyunlog","MiniHomeFragment2 showSelectAppDialog name $name")
        val bundle = Bundle()
        bundle.putInt("add_index", position)
        val selectAppDialogFragment = AppSelectDialogFragment(blurry, name)
        selectAppDialogFragment.setArguments(bundle)
        activity?.let {
            it.supportFragmentManager?.let {sp->
                selectAppDialogFragment.show(sp, "AppSelectDialogFragment")
            }
        }
        selectAppDialogFragment.setOnAppListener(
            object : IAppAddListener {
                override fun onAddApp(intent: Intent) {
                    addApp(intent)
                    // Closing the dialog this way still works after state has been saved.
                    selectAppDialogFragment.dismissAllowingStateLoss()
                }

            })
        // SelectAppDismiss gets this fragment so dismissal can be handled here.
        selectAppDialogFragment.setListener(SelectAppDismiss(this))
    }

    /**
     * Puts the chosen package into the slot. It saves the local config, marks any replaced
     * promoted package as removed at that index, then swaps in a new local entry and redraws only
     * that item. Errors, such as an index outside the list, are caught and printed.
     */
    private fun addApp(intent: Intent) {
        runCatching {
            Log.i("kanyunlog","MiniHomeFragment2 addApp")
            val index = intent.getIntExtra("add_index", -1)
            val packageName = intent.getStringExtra("package_name")
            AppInfoRepository.setHomeLocalAppConfig(index, packageName)
            homeAppDataList.getOrNull(index)?.let {
                it.promotion?.let {promotion->
                    AppInfoRepository.setHomeRemovedPkg(index,promotion.pkg)
                }
            }
            // A null package name becomes an empty string for the new entry.
            homeAppDataList[index] = AppInfoRepository.newHomeLocalAppData(index, packageName ?: "")
            homeAppAdapter.replace(index, homeAppDataList[index])
            // The Unit payload asks the adapter for a partial rebind of that item instead of a
            // full one.
            homeAppAdapter.notifyItemChanged(index, Unit)
        }.exceptionOrNull()?.printStackTrace()
    }

    /**
     * Uses AppStartup's download path with its own callback instead of DownloadManager. A blank
     * package is ignored.
     */
    private fun startDownloadFloatApp(data: AppData, position: Int, from: String) {
        Log.i("kanyunlog","MiniHomeFragment2 startDownloadFloatApp")
        if (data.pkg.isNullOrBlank()) return
        AppStartup.downloadApp(data, from, FloatAppDownloadCallBack(data.pkg, data.name ?: "",from,position))
    }

    /**
     * Empties a slot. A promoted package is recorded as removed, the local config for the index is
     * cleared with null, and an empty local entry replaces the item. An index outside the list
     * throws.
     */
    override fun removeApp(index: Int, homeAppData: HomeAppData) {
        Log.i("kanyunlog","MiniHomeFragment2 removeApp")
        homeAppData.promotion?.let {
            AppInfoRepository.setHomeRemovedPkg(index,it.pkg)
        }
        AppInfoRepository.setHomeLocalAppConfig(index,null)
        val localAppData = AppInfoRepository.newHomeLocalAppData(index, "")
        homeAppDataList[index] = localAppData
        homeAppAdapter.replace(index, homeAppDataList[index])
        homeAppAdapter.notifyItemChanged(index, Unit)
    }

    /**
     * First redraws every slot whose appId equals the installed package. Then, if the package is
     * the tracked download, it opens the app, tracks it, clears the tracking state and deletes the
     * APK.
     */
    override fun onPackageInstalled(pkgName: String) {
        super.onPackageInstalled(pkgName)
        Log.i("kanyunlog","MiniHomeFragment2 onPackageInstalled")
        if(!this::homeAppDataList.isInitialized)return
        homeAppDataList.forEachIndexed { index, app ->
            if (pkgName == app.appId) {
                homeAppAdapter.notifyItemChanged(index, Unit)
            }
        }
        //安装完先打开，再删除安装包
        downloadingAppData?.let {
            if (pkgName == it.pkg) {
                AppManager.openApp(appData = it)
                // Sends "recommend_box_start" when isOperation is true and "common_box_start" when
                // false. Example: pos 2 and false gives ("common_box_start", pkg, "3"). A null
                // value, as on the pos -1 path, sends nothing.
                if (downloadingAppPos != null && downloadingIsOperation != null) {
                    if (downloadingIsOperation!!) {
                        AppTrack.trackEvent(
                            "recommend_box_start",
                            pkgName,
                            "${downloadingAppPos!! + 1}"
                        )
                    } else {
                        AppTrack.trackEvent(
                            "common_box_start",
                            pkgName,
                            "${downloadingAppPos!! + 1}"
                        )
                    }
                }
                downloadingAppPos = null
                downloadingIsOperation = null
                downloadingAppData = null

                // The deletion runs off the calling thread. The captured AppData still supplies
                // md5 after the fields above are cleared.
                Thread(Runnable {
                    val teaMap = mutableMapOf<String, Any?>(
                        "isSelect" to "否",
                        "controls" to "删除"
                    )
                    TeaTrack.trackNewAppEvent("deletewindow_click", teaMap);
                    IOUtil.deleteFileOrDir(File(App.instance.filesDir, it.md5 + ".apk"))
                }).start()
            }
        }
    }

    override fun refreshWeather(weatherResponse: WeatherResponse) {
        Log.i("kanyunlog","MiniHomeFragment2 HomeDataPresenter refreshWeather")
        refreshTopMenuWeather(weatherResponse)
    }

    override fun showLeftTip() {
        mLinearRightTip.visibility = View.VISIBLE
    }

    /**
     * Errors are swallowed, for example when this runs from initView before the top menu is ready.
     */
    override fun refreshUsbStatus(isAdded: Boolean) {
        runCatching {
            refreshTopMenuUsbFileItem(isAdded)
        }
    }

    override fun viewDirection(direction: Int) {

    }

    override fun viewRequest(view: View) {

    }

    override fun viewDiscardFocus() {

    }

    override fun startDownloadRecommend(appData: AppData, from: String) {
    }

    /**
     * Prefers the clock and weather widget when it is visible; otherwise focus goes to the app
     * row.
     */
    override fun setPreferredDefaultFocus() {
        if(llTimeWeather.visibility == View.VISIBLE){
            llTimeWeather.requestFocus()
        }else{
            mHomeAppView.requestFocus()
        }
    }

    override fun onReginSelectDialogDismiss() {
        // Re-requests weather after the region dialog closes, passing null to the presenter.
        mHomeDataPresenter.refreshWeather(null)
    }

    override fun setMiniFragmentWeatherUi(weatherResponse: WeatherResponse) {
        // 更新小组件中的天气
        tv_weather2.text = "${weatherResponse.weather} ${weatherResponse.temp}℃"
        tv_address.text = weatherResponse.city
    }

    /**
     * Back is consumed only while the top menu overlay is showing; it closes the overlay with its
     * animation.
     */
    override fun onBackPressed(): Boolean {
        if(isOverlayShowing()){
            dismissTopMenuOverlayWithAnim()
            return true
        }
        return false
    }

    override fun onResume() {
        hasPaused = false
        super.onResume()
        try {
            // Restarting the arrow also resets its 10-second auto-stop.
            startArrowAnimation()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        // A leftover overlay is closed when the page returns to the foreground.
        if(isOverlayShowing()){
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

    override fun onDestroy() {
        super.onDestroy()
        // Each cleanup step has its own try block so one failure does not skip the others.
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

    /**
     * Cancels and drops the animator. It runs 10 s after a start via postDelayed, and is also
     * called directly by stopArrowAnimation.
     */
    private val mDelayStopArrowAnim: Runnable = object : Runnable {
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
     * Removes any pending stop first, so every start gets a full 10 s before the stop runs. It
     * then reuses or creates the animator and, if it is already running, cancels it so start()
     * begins from the first frame.
     */
    private fun startArrowAnimation(){
        try {
            mHomeArrow2.removeCallbacks(mDelayStopArrowAnim)
            mHomeArrow2.postDelayed(mDelayStopArrowAnim, 10 * 1000L)

            var arrowAnimator = mArrowAnimator
            if(arrowAnimator == null){
                arrowAnimator = createArrowAnimator()
                mArrowAnimator = arrowAnimator
            }
            if(arrowAnimator.isRunning){
                arrowAnimator.cancel()
            }
            arrowAnimator.start()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    /**
     * Each 1000 ms linear pass moves the arrow down 5 px and fades it from 0.6 to 1 alpha, then
     * reverses. A full bob takes 2 s, so the 10 s auto-stop allows about five bobs.
     */
    private fun createArrowAnimator(): Animator {
        val animator = ObjectAnimator.ofPropertyValuesHolder(mHomeArrow2,
            PropertyValuesHolder.ofFloat("translationY",0f,5f),
            PropertyValuesHolder.ofFloat("alpha",0.6f,1f)
        )
        animator.duration = 1000
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        return animator
    }

    /**
     * Removes the pending delayed stop and runs it right away, so the arrow stops at once and is
     * not cancelled twice.
     */
    private fun stopArrowAnimation(){
        try {
            mHomeArrow2.removeCallbacks(mDelayStopArrowAnim)
            mDelayStopArrowAnim.run()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    /**
     * One receiver handles connectivity and system-dialog closing. Package removal gets its own
     * filter, which needs the "package" data scheme to match package broadcasts. With no context,
     * nothing is registered and both lateinit receivers stay unassigned.
     */
    private fun registerMyReceiver() = context?.let {
        homeReceiver = HomeReceiver()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        it.registerReceiver(homeReceiver, filter)
        pkgRemoveReceiver = PkgRemoveReceiver()
        val pkgFilter = IntentFilter(Intent.ACTION_PACKAGE_REMOVED)
        pkgFilter.addDataScheme("package")
        it.registerReceiver(pkgRemoveReceiver, pkgFilter)

    }

    /**
     * Both receivers are released together; the caller in onDestroy catches errors, such as a
     * receiver that was never registered.
     */
    private fun unregisterReceiver() {
        context?.let {
            it.unregisterReceiver(homeReceiver)
            it.unregisterReceiver(pkgRemoveReceiver)
        }
    }

    /**
     * Runs only when the device was offline at startup and Build.BRAND and Build.MODEL equal the
     * two literals here. NetworkStatusTimerTask then polls with no initial delay and every 1000 ms
     * on a named non-daemon timer thread, until onDestroy cancels it.
     */
    private fun networkStatusCompat(){
        if (!netConnected && Build.BRAND == "Letv" && Build.MODEL == "Letv U4") networkTimer = Timer(
            "networkLoop",
            false
        ).apply { schedule(NetworkStatusTimerTask(this@MiniHomeFragment2), 0, 1000) }
    }

    /**
     * Reacts to connectivity changes and to system dialogs closing. On network events it compares
     * the new state with netConnected, so toasts fire only on changes. Example: netConnected false
     * and connected true gives a "connected" toast and, while dataInited is false, a new
     * initData(true) and notice config. A repeat "connected" event shows no toast. netConnected is
     * updated last so each comparison sees the previous value.
     */
    inner class HomeReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val connected = NetworkUtil.isConnected(App.getInstance())
            Log.d("kanyunlog", "MiniHomeFragment2 HomeReceiver onReceive action ${intent?.action}")
            when (intent?.action) {
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    if (connected) {
                        // This event fires on every event that reports a connection, not only on
                        // changes.
                        AppTrack.onEventByMoneyballSafely(
                            "launch_dau",
                            null
                        )
                        if (connected != netConnected) {
                            activity?.let {
                                it.toast(R.string.home_net_connected)
                            }
                            if (!dataInited) {
                                mHomeDataPresenter.initData(true)
                                mHomeDataPresenter.initNoticeConfig()
                            }
                        }
                    } else {
                        if (connected != netConnected) activity?.let {
                            it.toast(R.string.home_net_disconnected)
                        }
                        if (!dataInited) {
                        }
                    }
                    // The network state is refreshed on every connectivity event, whatever its
                    // value.
                    refreshNetworkState()
                    netConnected = connected
                }
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    // When system dialogs close while the home activity is away from page 0, it
                    // hides the FocusView with id 9999 and goes back to page 0.
                    if((activity as? HomeActivity)?.getCurrentPage() != 0){
                        activity?.window?.findViewById<FocusView>(9999)?.hide()
                        (activity as? HomeActivity)?.setCurrentPage(0)
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * schemeSpecificPart of a package: URI is the removed package name. A matching pending
     * download is started first, with "小窗列表" as the card name for position 0 and "右侧运营位"
     * otherwise. Slots for the package are emptied only while no download is tracked.
     */
    inner class PkgRemoveReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            Log.d("kanyunlog", "MiniHomeFragment2 PkgRemoveReceiver onReceive")
            if(!this@MiniHomeFragment2::homeAppDataList.isInitialized)return
            val schemeSpecificPart = intent?.data?.schemeSpecificPart
            if (schemeSpecificPart.isNullOrBlank()) return
            val appData = needDownloadAppData
            val appPos = needDownloadAppPos
            val isOperation = needDownloadIsOperation
            if (
                appData != null
                && appPos != null
                && isOperation != null
                && schemeSpecificPart == appData.pkg
            ) {
                val cardName = if (appPos == 0) "小窗列表" else "右侧运营位"
                UmengTrack.trackHomeRecStartDownload(
                    context,
                    appData.pkg,
                    appData.name ?: ""
                )
                startDownloadFloatApp(appData, appPos, cardName)
                needDownloadAppData = null
                needDownloadAppPos = null
                needDownloadIsOperation = null
                AppTrack.trackEvent(
                    "recommend_box_download",
                    schemeSpecificPart,
                    "${appPos + 1}"
                )
            }

            // Several slots can hold the same appId; each one that matches is emptied.
            homeAppDataList.forEachIndexed { index, app ->
                if (downloadingAppData == null && schemeSpecificPart == app.appId) {
                    removeApp(index, app)
                }
            }
            // The tracked AppData is kept, so a later install of the same package still opens
            // through onPackageInstalled but sends no tracking event.
            if (downloadingAppData != null && schemeSpecificPart == downloadingAppData!!.pkg) {
                downloadingAppPos = null
                downloadingIsOperation = null
            }
        }

    }
}
