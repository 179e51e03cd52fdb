/*
 * Runs the launcher home screen: a mini-player video slot, three promotion slots and a horizontal
 * row of app slots, all filled when refreshHomeConfig receives operation and app lists. Clicks on
 * a slot go through clickView or the adapter's click listener, which either open an installed app
 * or call startDownload. startDownload records the download in the downloading* fields, and
 * onPackageInstalled reads them to launch the app once it is installed. A channel mismatch
 * uninstalls the app first and parks the request in the needDownload* fields, which
 * PkgRemoveReceiver picks up to start the download after removal. HomeReceiver reloads data on
 * reconnect until the first server success, and hasPaused keeps the mini player and focus changes
 * off while the fragment is paused.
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
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.Presenter

import com.bytedance.applog.tracker.Tracker
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.apps.appdialog.AppSelectDialogFragment
import com.cytavel.launcher.apps.appdialog.DialogDismiss
import com.cytavel.launcher.apps.fragment.IAppAddListener
import com.cytavel.launcher.base.focus.FocusView
import com.cytavel.launcher.biz.MiniPlayerBiz
import com.cytavel.launcher.boot.BootReceiver
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.global.AppStartup
import com.cytavel.launcher.home.HomeActivity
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
import com.cytavel.launcher.surface.SurfacePlayProxy
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.task.ChannelDatasMananger
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.launcher.ui.view.HomeVerticalView
import com.cytavel.launcher.ui.view.HomeVideoView
import com.cytavel.launcher.utils.AuthUtil
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.player.IPlayCallback
import com.cytavel.player.SurfacePlayManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.cytavel.tvcore.util.HandlerUtil
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadCallBack
import com.velnera.appengine.download.DownloadManager
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File

import jp.wasabeef.blurry.Blurry

import kotlin.concurrent.timer

/**
 * Acts as click listener for the four promotion views, as key listener for the video view only, as
 * TopViewFocus so those views report focus moves back, and as the channel-data callback through
 * dataSuccess.
 */
class HomeFragment : BaseHomeMainFragment(), View.OnClickListener, View.OnKeyListener,TopViewFocus,
        ChannelDatasMananger.ChannelDataCallBack {

    private lateinit var mHomeVideoView: HomeVideoView
    private lateinit var mHomeHorizontalViewOne: HomeVerticalView
    private lateinit var mHomeHorizontalViewTwo: HomeVerticalView
    private lateinit var mHomeVerticalView: HomeVerticalView

    private lateinit var mHomeName: TextView
    override lateinit var mHomeAppView: HorizontalGridView
    private lateinit var mHomeArrow2: View
    private lateinit var mViewLogo: View
    override lateinit var mHomeDataPresenter: HomeDataPresenter

    /**
     * Created lazily by createArrowAnimator and reused; mDelayStopArrowAnim sets it back to null,
     * so the next startArrowAnimation builds a fresh one.
     */
    private var mArrowAnimator: Animator? = null

    /**
     * True between onPause and onResume; while it is set, startSurfacePlay returns at once and
     * setupUIElement skips requestFocus, so nothing takes focus or starts playback off-screen.
     */
    private var hasPaused = false
    /**
     * Stops the bouncing arrow. It is posted 10 s after each start and also run directly by
     * stopArrowAnimation, so the arrow moves for at most 10 s after each resume.
     */
    private val mDelayStopArrowAnim = Runnable {
        try {
            mArrowAnimator?.cancel()
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
        mArrowAnimator = null
    }
    private lateinit var homeOperationDataList: List<HomeOperationData>
    override lateinit var homeAppDataList: MutableList<HomeAppData>
    /**
     * Set by clickView when the launched app supports recommendations; the next onResume refreshes
     * the video view's recommendation data once and then clears the flag.
     */
    var openHy: Boolean = false

    private lateinit var mLinearRightTip: LinearLayout
    private lateinit var mProjectionProgress: ProgressBar
    private lateinit var mProjectionName: TextView
    private  var mProjectionTip: LinearLayout ?= null
   /**
    * Last view that took focus, set by viewRequest or the app row; onResume and requestFocus
    * return focus to it, falling back to the video view.
    */
   private var lastFocusedView:View? = null

    private var settingDataStore: SettingsDataStore = SettingsDataStore()
    /**
     * Blur composer capturing the activity's decor view with sampling 4, passed to
     * AppSelectDialogFragment; it stays null if initView runs without an activity.
     */
    private var blurry: Blurry.ImageComposer? = null
    /**
     * Starts true and is cleared once an app-row holder gains focus or onResume has run. It
     * decides whether onResume falls back to the video view, whether startSurfacePlay resumes at
     * once or after 300 ms, and whether stepping past the row's top edge moves focus to the video
     * view.
     */
    private var changePage: Boolean = true
    /**
     * Request parked by checkChannelToOpenApp while a mismatched app is uninstalled.
     * PkgRemoveReceiver starts the download only when all four are non-null and the removed
     * package matches, then clears them.
     */
    private var needDownloadAppPos: Int? = null
    private var needDownloadIsOperation: Boolean? = null
    /**
     * Describe the single download in flight: onPackageInstalled uses them to launch the app and
     * log the start event, then clears them. onError clears only downloadingAppData.
     */
    private var downloadingAppPos: Int? = null
    private var downloadingIsOperation: Boolean? = null
    private var needDownloadAppData: AppData? = null
    private var needDownloadAppCallback: IDownloadCallback? = null
    private var downloadingAppData: AppData? = null
    private lateinit var homeReceiver: HomeReceiver
    private lateinit var pkgRemoveReceiver: PkgRemoveReceiver
    override lateinit var homeAppAdapter: HomeAppAdapter
    /**
     * While true, startDownload refuses any request for position 0 and shows a toast.
     */
    override var videoIsDownload:Boolean = false
    override var clickHolder: Presenter.ViewHolder? = null
    /**
     * Connectivity last seen by HomeReceiver; comparing the new state against it makes the
     * connected and disconnected toasts fire only on a change.
     */
    override var netConnected:Boolean = true
    /**
     * Lets initSurfacePlay schedule the delayed recommendation refresh only once per fragment
     * instance.
     */
    private var firstInitRecommend:Boolean = true
    /**
     * Pending 4 s recommendation refresh, kept so onDestroy and a handled left key can remove it
     * from the handler.
     */
    private var mDelayLoadRecommendRunnable: Runnable? = null
    /**
     * Polling timer created only by networkStatusCompat; onDestroy cancels it.
     */
    private var networkTimer: java.util.Timer? = null

    override fun getLayoutRes() = R.layout.fragment_home

    override fun initView(view: View) {
        super.initView(view)
        mHomeName = view.findViewById(R.id.homeName)
        mHomeAppView = view.findViewById(R.id.homeAppView)
        mHomeArrow2 = view.findViewById(R.id.homeArrow2)
        mViewLogo = view.findViewById(R.id.view_logo)
        mLinearRightTip = view.findViewById(R.id.ll_right_tip)
        mProjectionTip= view.findViewById(R.id.ll_projection_tip)
        mProjectionProgress= view.findViewById(R.id.pg_download_progress)
        mProjectionName = view.findViewById(R.id.tv_download_name)

        mHomeVideoView= view.findViewById(R.id.home_video)
        mHomeVideoView.setOnKeyListener(this)
        mHomeHorizontalViewOne= view.findViewById(R.id.home_horizontal_one)
        mHomeHorizontalViewTwo= view.findViewById(R.id.home_horizontal_two)
        mHomeVerticalView= view.findViewById(R.id.home_vertial)
        mHomeVideoView.setTopFocus(this)
        mHomeVideoView.setLinearRightTip(mLinearRightTip)
        mHomeHorizontalViewOne.setTopFocus(this)
        mHomeHorizontalViewTwo.setTopFocus(this)
        mHomeVerticalView.setTopFocus(this)
        mHomeVideoView.setOnClickListener(this)
        mHomeHorizontalViewOne.setOnClickListener(this)
        mHomeHorizontalViewTwo.setOnClickListener(this)
        mHomeVerticalView.setOnClickListener(this)

        // The presenter and the blur capture need the hosting HomeActivity; the cast throws if the
        // fragment sits in another activity.
        activity?.let {
            val act = it as HomeActivity
            mHomeDataPresenter = HomeDataPresenter(act, this)
            blurry = Blurry.with(it)
                    .async()
                    .sampling(4)
                    .capture(act.window?.decorView)
        }
        // Seeds netConnected so that HomeReceiver's first broadcast toasts only if the state
        // really differs from this snapshot.
        netConnected= NetworkUtil.isConnected(App.instance)
        ChannelDatasMananger.instance.apply {
            loadData(this@HomeFragment)
        }
        mHomeDataPresenter.initData(netConnected)
        NoticeViewManager.dealNoticeData()
        mHomeDataPresenter.initNoticeConfig()
        // Receivers must be registered before networkStatusCompat runs, because its timer calls
        // homeReceiver directly.
        registerMyReceiver()
        networkStatusCompat()
        refreshUsbStatus(UsbFileManager.isMounted())
    }

    private fun resetRequestFocusData() {
        changePage = true
    }

    /**
     * Returns focus to lastFocusedView, or to the video view when nothing has been focused yet.
     */
    fun requestFocus(){
        lastFocusedView?.let {
            lastFocusedView?.requestFocus()
        }?:let {
            mHomeVideoView.requestFocus()
        }
    }
    /**
     * Any exception from the top-menu update is caught and ignored, so a USB event cannot stop the
     * home screen.
     */
    override fun refreshUsbStatus(isAdded: Boolean) {
        try {
            refreshTopMenuUsbFileItem(isAdded)
        } catch (t: Throwable) {
        }

    }
    /**
     * Back first closes the top menu overlay, then the recommendation view; false means this
     * fragment did not consume the key.
     */
    override fun onBackPressed(): Boolean {
        return if (isOverlayShowing()) {
            dismissTopMenuOverlayWithAnim()
            true
        } else if (isShowRecommendView()) {
            hideRecommendView()
            true
        } else  {
            false
        }
    }

    override fun onResume() {
        // Cleared before super.onResume so that startSurfacePlay, called below, does not return
        // early.
        hasPaused = false //标记为不是pause状态
        super.onResume()
        try {
            startArrowAnimation()
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
        // A recommendation-capable app was launched from here, so its data may have changed;
        // refresh once.
        if(openHy){
            mHomeVideoView.refreshData(true)//刷新推荐位数据
        }
        openHy = false
        startSurfacePlay()
        // On the first resume focus goes back only to a remembered view and changePage is then
        // cleared; after that the video view is the fallback when nothing is remembered.
        if(changePage){
            lastFocusedView?.let {
                lastFocusedView?.requestFocus()
            }
            changePage = false
        }else{
            lastFocusedView?.let {
                lastFocusedView?.requestFocus()
            }?:let {
                mHomeVideoView.requestFocus()
            }
        }
    }

    override fun onPause() {
        // Set first so any startSurfacePlay call made after this point returns without playing.
        hasPaused = true //标记pause状态
        try {
            stopArrowAnimation()
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
        super.onPause()
        SurfacePlayProxy.onPause()
    }

    /**
     * Each teardown step has its own try so one failure does not skip the rest; the receivers are
     * unregistered last.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            mDelayLoadRecommendRunnable?.let { HandlerUtil.getInstance()?.removeRunnable(it) }
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
        networkTimer?.cancel()
        networkTimer = null
        try {
            mHomeDataPresenter.destory()
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
        try {
            unregisterReceiver()
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
    }

    /**
     * Each call re-arms the 10 s stop timer and restarts the animator from its start values,
     * creating one only when mDelayStopArrowAnim has nulled the old one.
     */
    private fun startArrowAnimation() {
        try {
            mHomeArrow2.apply {
                removeCallbacks(mDelayStopArrowAnim)
                postDelayed(mDelayStopArrowAnim, 10000L)
                var animator = mArrowAnimator
                if (animator == null) {
                    animator = createArrowAnimator()
                    mArrowAnimator = animator
                }
                if (animator.isRunning) {
                    animator.cancel()
                }
                animator.start()
            }
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
    }

    private fun stopArrowAnimation() {
        try {
            mHomeArrow2.apply {
                removeCallbacks(mDelayStopArrowAnim)
                mDelayStopArrowAnim.run()
            }
        } catch (t: Throwable) {
            Log.w("Lib", "trySilent: $t", t)
        }
    }

    /**
     * Moves the arrow 5 px down while fading alpha from 0.6 to 1 over 1 s, then reverses,
     * repeating without end; the 10 s stop runnable is what ends it.
     */
    private fun createArrowAnimator(): Animator {
        return ObjectAnimator.ofPropertyValuesHolder(mHomeArrow2,
                PropertyValuesHolder.ofFloat("translationY", 0f, 5f),
                PropertyValuesHolder.ofFloat("alpha", 0.6f, 1f)).apply {
            duration = 1_000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    private fun networkStatusCompat() {
        // Only for one device brand and model that starts disconnected: a non-daemon timer polls
        // every 1 s, and on the first connected tick cancels itself and sends a synthetic
        // CONNECTIVITY_ACTION intent to homeReceiver on the UI thread, as if the broadcast had
        // arrived.
        if (!netConnected && "Letv" == Build.BRAND && "Letv U4" == Build.MODEL) {
            // Monitor network change with a  1s period for Letv U4
            networkTimer = timer("networkLoop", false, 0L, 1000L) {
                if (NetworkUtil.isConnected(App.instance)) {
                    cancel()
                    activity?.runOnUiThread {
                        homeReceiver.onReceive(context, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                    }
                }
            }
        }
    }

    /**
     * HomeReceiver gets connectivity and close-system-dialogs actions. PkgRemoveReceiver needs the
     * package data scheme because ACTION_PACKAGE_REMOVED carries the package name in a package:
     * URI. Nothing is registered when context is null.
     */
    private fun registerMyReceiver()= context?.run {
        homeReceiver = HomeReceiver().also {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            registerReceiver(it,filter )
        }
        pkgRemoveReceiver = PkgRemoveReceiver().also {
            val filter = IntentFilter(Intent.ACTION_PACKAGE_REMOVED)
            filter.addDataScheme("package")
            registerReceiver(it, filter)
        }
    }

    /**
     * Unregisters both receivers; onDestroy wraps the call because it throws if registration never
     * ran.
     */
    private fun unregisterReceiver() = context?.run {
        unregisterReceiver(homeReceiver)
        unregisterReceiver(pkgRemoveReceiver)
    }

    override fun refreshWeather(weatherResponse: WeatherResponse) {
        refreshTopMenuWeather(weatherResponse)
    }

    /**
     * Set only after a successful server response. From then on refreshHomeConfig ignores further
     * calls, and HomeReceiver stops reloading data and only notifies the player of network
     * changes.
     */
    private var dataInited = false

    /** 接口请求返回后刷新界面 */
    override fun refreshHomeConfig(operation: List<HomeOperationData>,
                                   app: List<HomeAppData>,
                                   secondScreen: List<SecondScreenData>?,
                                   contentData: List<HomeContentData>?,
                                   desktopData: DesktopData?,
                                   noticeData: NoticeData?,
                                   screenData: AppData?,
                                   isSuccess: Boolean,
                                   isServer: Boolean) {
        // Results that are not from the server, or not successful, still redraw the slots. Only a
        // successful server result sets dataInited, starts the boot app and starts the mini
        // player, so an earlier non-server pass and the server pass both render and later calls do
        // nothing.
        if (dataInited ) return
        homeOperationDataList = operation
        // Copied into a mutable list because addApp and removeApp replace slots in place.
        homeAppDataList = app.toMutableList()
        setupUIElement()
        if (isSuccess) {
            // 桌面的应用名称是否从服务器下发动态更改
            mHomeName.text = if (desktopData?.appName.isNullOrBlank()) App.instance.getString(R.string.app_name) else desktopData?.appName
            mScreenData = screenData
            if (isServer) {
                dataInited = true
                BootReceiver.log { "HomeFragment refreshHomeConfig from server" }
                AppStartup.tryStartBootAppOnHome()
                startSurfacePlay()
            }
        }
        // 第二屏数据
        (activity as? HomeActivity)?.apply {
            // Forwards the second-screen list to the activity's listener on every call, including
            // failures, where the list may be null.
            mAllAdTopListener?.onUpdateAllAdListener(secondScreen)
        }

        //Mini小窗播放
        mHomeVideoView.apply {
            refreshData(true)
            setPlayData(contentData)
        }
        //---------------------刷新遥控上的“菜单”按钮功能----------------------------
        resetTopMenuList()
    }

    /**
     * Rebuilds the promotion slots and a new adapter for the app row, then restores focus unless
     * the fragment is paused.
     */
    private fun setupUIElement() {
        setupHomeOperation()
        setupHomeApp()
        if (!hasPaused) requestFocus()
    }

    /**
     * 开始启动SurfacePlay
     */
    private fun startSurfacePlay() {
        // Once the proxy is initialised, playback resumes at once while changePage is still true,
        // or 300 ms later otherwise. On the first run initSurfacePlay is posted 300 ms later on
        // the video view instead.
        if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: startSurfacePlay")
        if (hasPaused) {
            return
        }
        if (SurfacePlayProxy.isInited()) {
            if(changePage){
                if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: startSurfacePlay resumeSurfacePlay 1 ")
                resumeSurfacePlay()
            }else{
                if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: startSurfacePlay resumeSurfacePlay 2 ")
                mHomeVideoView.postDelayed({resumeSurfacePlay()},300)
            }
            return
        }

        //第一次
        if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: startSurfacePlay post init ")
        mHomeVideoView.postDelayed({initSurfacePlay()},300)
    }

    /**
     * 初始化并启动SurfacePlayer
     */
    private fun initSurfacePlay() {
        try {
            // Starts the mini player only when the first operation slot supports live play, names
            // a package, and MiniPlayerBiz accepts that package with the slot's windowPlay
            // version. If the package is refused, the first attempt schedules a recommendation
            // refresh 4 s later instead. The return inside run leaves the whole method, so the
            // destroy below is reached only when there is no live-capable slot with a package.
            var operationData: HomeOperationData? = mHomeVideoView.getOperationDagta()
            val pkg: String? = operationData?.promotion?.pkg
            if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay -> pkg=$pkg operationData=$operationData")
            operationData?.run {
                if (isSupportLive() && !pkg.isNullOrBlank()) {
                    val surfacePlay = windowPlay!!
                    if (MiniPlayerBiz.canSurfacePlay(pkg, surfacePlay.version)) {
                        if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay -> init surface")
                        SurfacePlayProxy.onInit(App.instance, pkg, surfacePlay, playCallback)
                        return
                    }
                    if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay --> canSurfacePlay return false,may be pkg not installed or versionCode is smaller. promotionPkg=$pkg  firstInitRecommend= $firstInitRecommend")
                    //第一次
                    if(firstInitRecommend){
                        if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay --> promotionPkg is not empty and first init, start delay load recommend.")
                        // Removes any earlier pending runnable so at most one refresh is queued.
                        mDelayLoadRecommendRunnable?.let {
                            HandlerUtil.getInstance().removeRunnable(it)
                        }
                        val runnable = Runnable {
                            // Refreshes only if the video view still has focusable content when
                            // the 4 s delay ends.
                            if(mHomeVideoView.hasFocusable()){
                                mHomeVideoView.refreshRecommend()
                                if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay --> promotionPkg is not empty and first init, load recommend")
                                if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: start delay refresh recommend invoke.")
                            }
                        }
                        mDelayLoadRecommendRunnable = runnable
                        HandlerUtil.getInstance().mainPostDelay(runnable,4000L)
                        firstInitRecommend = false
                    }
                    return
                }
            }
            if (SurfacePlayProxy.isInited()) {
                if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay ->SurfacePlayProxy.isInited ->onDestroy")
                SurfacePlayProxy.onDestroy()
            }
        } catch (t: Throwable) {
            if (Logger.isLoggable(Log.INFO)) XLog.log(Log.INFO, "MiniPlayer: initSurfacePlay -> error $t")
            if (Logger.isLoggable(Log.WARN)) XLog.log(Log.WARN, "SurfacePlay: $Unit", t)
        }
    }

    /**
     * 恢复播放SurfacePlay
     */
    private fun resumeSurfacePlay() {
        try {
            // Gives the video view the player's current channel id, or an empty string when there
            // is none, before resuming, so both use the same channel.
            var playChanelId = SurfacePlayManager.getPlayChanelId()
            mHomeVideoView.setCurrentPlayChannelIdByYunHai(playChanelId?:"")
            SurfacePlayProxy.onResume(playCallback)
        }catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * The video view itself is the player callback for both init and resume.
     */
    private val playCallback: IPlayCallback
        private get() = mHomeVideoView

    /**
     * Index 0 feeds the video view; indexes 1 to 3 feed the vertical view and the two horizontal
     * views under slot numbers 2, 3 and 4. An index past the list end clears its view with null,
     * while an index whose promotion is null leaves that view as it was.
     */
    private fun setupHomeOperation() {
        mHomeVideoView.setOperationData(homeOperationDataList.firstOrNull())
        if(homeOperationDataList.size>1){
            homeOperationDataList[1].promotion?.let {
                mHomeVerticalView.freshData(2,it)
            }
        }else{
            mHomeVerticalView.freshData(2,null)
        }
        if(homeOperationDataList.size>2){
            homeOperationDataList[2].promotion?.let {
                mHomeHorizontalViewOne.freshData(3,it)
            }
        }else{
            mHomeHorizontalViewOne.freshData(3,null)
        }

        if(homeOperationDataList.size>3){
            homeOperationDataList[3].promotion?.let {
                mHomeHorizontalViewTwo.freshData(4,it)
            }
        }else{
            mHomeHorizontalViewTwo.freshData(4,null)
        }
    }

    /**
     * Data without a package does nothing. An installed, up-to-date app is opened, through
     * PluginManager.openLiveByCid only when the click came from the mini player, the proxy is
     * initialised, a channel id exists and the video view supports live play. Anything else starts
     * a download, which onPackageInstalled later turns into a launch.
     */
    private fun clickView(view: View?, promotionData: AppData, position: Int, from: String = "",mMiniPlayerInvoke: Boolean = false) {
        promotionData.pkg?.let {pkg ->
            val downloadingCallback = if (view is IDownloadCallback) view else null
            if (InstallManager.isAppInstalled(App.instance, pkg) && !promotionData.hasNewVersion()) {// 已安装 直接启动
                // 检查渠道是否匹配
                if (!HomeCacheManager.isWhiteChannel() && checkChannelToOpenApp(pkg, promotionData, position, downloadingCallback)) {
                    // checkChannelToOpenApp has already started the uninstall and parked the
                    // download, so nothing is opened here.
                    return
                }
                if(MiniPlayerBiz.isRecommendSupported(promotionData.pkg)) openHy = true
                // Only the part before the first '#' is passed on, e.g. "abc#2" becomes "abc".
                var cid = SurfacePlayManager.getPlayChanelId()
                if(!TextUtils.isEmpty(cid)){
                    if(cid!!.contains("#")){
                        cid = cid.split("#")[0]
                    }
                }
                // Labels the launch source: position 0 is the video slot, every other position is
                // the right-side slots.
                val playFrom = if(position==0) "小窗列表" else "右侧运营位"
                if(SurfacePlayProxy.isInited()){
                    if(!cid.isNullOrEmpty() && mMiniPlayerInvoke){
                        if(mHomeVideoView.isSupportLive()){
                            //使用播放cid的方式，进入第三方APP
                            PluginManager.openLiveByCid(promotionData.pkg,cid,playFrom)
                        }else{
                            AppManager.openApp(appData = promotionData, from = playFrom)
                        }
                    }else{
                        AppManager.openApp(appData = promotionData, from = playFrom)
                    }
                }else{
                    AppManager.openApp(appData = promotionData, from = playFrom)
                }
                // Analytics positions are 1-based: slot 0 is logged as "1".
                AppTrack.trackEvent("recommend_box_start",pkg, (position + 1).toString())
                val param = AppTrack.trackParamsOfAppData("启动应用", promotionData)
                if(TextUtils.isEmpty(playFrom)){
                    TeaTrack.trackNewAppEvent("rightbanner_click", param)
                    AppTrack.onEventByMoneyballSafely("rightbanner_click", param)
                }else{
                    param.put("position",position+1)
                    param.put("playFrom",playFrom)
                    TeaTrack.trackNewAppEvent("windowlist_click", param)
                }
            } else {// 未安装或有新版本 先下载 再启动
                // The title tells an update from a first download in the analytics params; an
                // empty from sends the right-banner event, a non-empty one the window-list event
                // with from as playFrom.
                val title = if(promotionData.hasNewVersion()) "更新应用" else "下载应用"
                val param = AppTrack.trackParamsOfAppData(title, position + 1,promotionData)
                if(TextUtils.isEmpty(from)){
                    TeaTrack.trackNewAppEvent("rightbanner_click", param)
                    AppTrack.onEventByMoneyballSafely("rightbanner_click", param)
                }else{
                    param.put("playFrom",from)
                    TeaTrack.trackNewAppEvent("windowlist_click", param)
                }
                startDownload(promotionData, true, position, downloadingCallback)
                AppTrack.trackEvent("recommend_box_download",pkg,  (position + 1).toString())
            }
        }
    }

    /**
     * Creates a new adapter on each call and binds it with scaled horizontal spacing. A click on
     * the all-apps tile pages forward. A slot without promotion opens its installed app, downloads
     * an update PromotionDataManager knows of, or opens the app picker for that slot. A slot with
     * promotion is opened or downloaded like the right-side slots, but with isOperation false.
     */
    private fun setupHomeApp() {
        activity?.let { homeAppAdapter = HomeAppAdapter(it) }
        homeAppAdapter.setData(homeAppDataList)
        val marginHorizontal = mHomeAppView.context.resources.getDimensionPixelSize(R.dimen.home_app_rv_item_horizontal_padding)
        mHomeAppView.horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(marginHorizontal)
        mHomeAppView.adapter = homeAppAdapter
        homeAppAdapter.setOnItemViewClickedListener(object : OnItemViewClickedListener {
            override fun onItemClicked(containerView: View?, position: Int, vh: Presenter.ViewHolder?, item: Any?) {
                val homeAppData = homeAppDataList[position]
                clickHolder = vh
                if (homeAppData.isAll == true) {// 应用列表点击
                    TeaTrack.onEvent("allapp_click")
                    tryToNextPage()
                } else {// 运营位 应用点击
                    val promotion = homeAppData.promotion
                    if(promotion == null){
                        val pkg = homeAppData.appId
                        if(pkg!=null&&InstallManager.isAppInstalled(App.instance, pkg)){
                            val promotion = PromotionDataManager.allPromotions.get(pkg)
                            if(promotion!=null&&promotion.hasNewVersion()){
                                // Passes null and -1, so onPackageInstalled still launches the app
                                // but logs no start event.
                                startDownload(promotion,null,-1,vh as? IDownloadCallback)
                            }else{
                                AppManager.openApp(pkgName = pkg, from = "常用运营位")
                            }
                        }else{
                            val appInfo = context?.let { AppManager.getAppInfoFromPkgName(it, homeAppData.appId) }
                            // The package is not installed, so the picker opens for this position,
                            // given the app name when AppManager can resolve it.
                            showSelectAppDialog(position, appInfo?.name)
                        }
                    }  else {
                        promotion.pkg?.let { pkg ->
                            if (InstallManager.isAppInstalled(App.instance, pkg) && !promotion.hasNewVersion()) {// 已安装 点击直接启动
                                AppManager.openApp(appData = promotion, from = "常用运营位")
                                AppTrack.trackEvent("common_box_start",pkg,  (position + 1).toString())
                            } else {
                                startDownload(promotion, false, position, vh as? IDownloadCallback)
                                AppTrack.trackEvent("common_box_download",pkg,  (position + 1).toString())
                            }
                        }
                    }
                }
            }
        })
        // 菜单键: the slot dialog (replace, remove, restore)
        homeAppAdapter.setItemKeyListener(HomeAppKeyListener(this))
        // On focus, records the grid for later restore and hides the video view's menu panel. For
        // app holders it clears changePage so that stepping past the top edge can move focus up.
        homeAppAdapter.setOnItemViewFocusedListener(object : OnItemViewFocusedListener {//选中位
            override fun onItemFocusChanged(containerView: View?, vh: Presenter.ViewHolder?, item: Any?,
                                            position: Int, hasFocus: Boolean) {
                if (hasFocus) {
                    clickHolder = vh
                    // Stores the whole grid rather than the item, so restoring focus targets the
                    // grid.
                    lastFocusedView = view?.findViewById<HorizontalGridView>(R.id.homeAppView)
                    mHomeVideoView.hideMenuPanelWithAnimator()
                    if (vh is HomeAppAdapter.HomeAppHolder) {
                        changePage = false
                    }
                }
                homeAppAdapter.changeFocus(vh, hasFocus)
            }
        })
        homeAppAdapter.setOverstepBorderListener(object : OverstepBorderListener {//换页
            override fun onOverstepBorder(containerView: View?, viewHolder: Presenter.ViewHolder?, overstep: Int): Boolean {
                // 1: 越过上边界, 3: 越过下边界
                if (overstep == 1 && !changePage) {
                    mHomeVideoView.run {
                        requestFocus()
                        requestFocusFromTouch()
                    }
                } else if (overstep == 3) {
                    TeaTrack.onEvent("second_down")
                    tryToNextPage()
                }
                // Always returns true, so a step past any edge is consumed here even when nothing
                // else is done.
                return true
            }
        })
    }




    /**
     * 检查是否需要下载对应的 渠道
     */
    private fun checkChannelToOpenApp(pkgName: String, appData: AppData, position: Int, callback: IDownloadCallback?): Boolean {
        // For three specific packages, a channel check that returns false shows a toast, parks the
        // request in the needDownload fields with isOperation true and uninstalls the app; true
        // tells clickView not to open it. A null check result counts as a match. PkgRemoveReceiver
        // starts the fresh download once the removal is broadcast.
        return when (pkgName) {
            "com.ktcp.video" -> {// 腾讯视频
                val txChannel = PluginManager.checkTxChannel()
                if ((txChannel != null && !txChannel)) {
                    App.instance.toast(R.string.home_channel_not_match)
                    needDownloadAppData = appData
                    needDownloadAppCallback = callback
                    needDownloadAppPos = position
                    needDownloadIsOperation = true
                    InstallManager.uninstallApp(App.instance, pkgName, true)
                    return true
                }
                false
            }
            "com.gitvdemo.video" -> {//爱奇艺
                val iqiyiChannel = PluginManager.checkIqiChannel()
                if ((iqiyiChannel != null && !iqiyiChannel)) {
                    App.instance.toast(R.string.home_channel_not_match)
                    needDownloadAppData = appData
                    needDownloadAppCallback = callback
                    needDownloadAppPos = position
                    needDownloadIsOperation = true
                    InstallManager.uninstallApp(App.instance, pkgName, true)
                    return true
                }
                false
            }
            "com.cibn.tv" -> {// 优酷频道
                val ykChannel = PluginManager.checkYkChannel()
                if ((ykChannel != null && !ykChannel)) {
                    App.instance.toast(R.string.home_channel_not_match)
                    needDownloadAppData = appData
                    needDownloadAppCallback = callback
                    needDownloadAppPos = position
                    needDownloadIsOperation = true
                    InstallManager.uninstallApp(App.instance, pkgName, true)
                    return true
                }
                false
            }
            else -> false
        }
    }

    /**
     * The slot index travels to the dialog in its arguments as add_index and returns in the intent
     * handed to addApp, after which the dialog is dismissed allowing state loss.
     */
    override fun showSelectAppDialog(position: Int, name: String?) {
        val bundle = Bundle().also {
            it.putInt("add_index", position)
        }
        val appSelectDialogFragment = AppSelectDialogFragment(blurry, name)
        appSelectDialogFragment.arguments = bundle
        activity?.supportFragmentManager?.let {
            appSelectDialogFragment.show(it, "AppSelectDialogFragment")
        }
        appSelectDialogFragment.setOnAppListener(object : IAppAddListener {
            override fun onAddApp(intent: Intent) {
                addApp(intent)
                appSelectDialogFragment.dismissAllowingStateLoss()
            }
        })
        appSelectDialogFragment.setListener(SelectAppDismiss(this))
    }

    // 选择应用完成后
    private fun addApp(intent: Intent) {
        // Stores the chosen package for the slot, records any promotion the slot held as removed,
        // then swaps in a local entry and redraws only that item. If anything throws, such as a
        // missing add_index giving -1, the catch leaves the row as it was.
        try {
            val getExtra = intent.getIntExtra("add_index", -1)
            val getPkg = intent.getStringExtra("package_name")
            AppInfoRepository.setHomeLocalAppConfig(getExtra, getPkg)
            val oldData = homeAppDataList.getOrNull(getExtra)
            oldData?.promotion?.let {
                AppInfoRepository.setHomeRemovedPkg(getExtra, it.pkg)
            }
            val localApp = AppInfoRepository.newHomeLocalAppData(getExtra, getPkg ?: "")
            homeAppDataList[getExtra] = localApp
            homeAppAdapter.replace(getExtra, homeAppDataList[getExtra])
            homeAppAdapter.notifyItemChanged(getExtra, Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Same steps as addApp without a package: storage for the slot is cleared and the row gets a
     * local entry with an empty package.
     */
    override fun removeApp(index: Int, homeAppData: HomeAppData) {
        homeAppData.promotion?.let {
            AppInfoRepository.setHomeRemovedPkg(index, it.pkg)
        }
        AppInfoRepository.setHomeLocalAppConfig(index, null)
        val localAppData = AppInfoRepository.newHomeLocalAppData(index, "")
        homeAppDataList[index] = localAppData
        homeAppAdapter.replace(index, homeAppDataList[index])
        homeAppAdapter.notifyItemChanged(index, Unit)
    }

    override fun onPackageInstalled(packageName: String) {
        super.onPackageInstalled(packageName)
        // Install broadcasts can arrive before the first refreshHomeConfig; the method then
        // returns before touching the video view or the download state.
        if (!this::homeAppDataList.isInitialized) return
        homeAppDataList.forEachIndexed { index, app ->
            if (packageName == app.appId) {
                homeAppAdapter.notifyItemChanged(index, Unit)
            }
        }
        mHomeVideoView.onPackageInstalled(packageName)
        // Only the package recorded by startDownload is launched. The start is logged with its
        // 1-based position under the recommend or common event, the state is cleared, and the APK
        // named by its md5 in filesDir is deleted on a background thread.
        downloadingAppData?.let {
            if (packageName == it.pkg) {//是下载的应用安装完成
                AppManager.openApp(appData = it)
                val pos = downloadingAppPos
                val operation = downloadingIsOperation
                if (pos != null && operation != null) {
                    if (operation) AppTrack.trackEvent("recommend_box_start",packageName,  (pos + 1).toString())
                    else AppTrack.trackEvent("common_box_start",packageName,  (pos + 1).toString())
                }
                downloadingAppPos = null//进入之后，重置状态
                downloadingIsOperation = null
                downloadingAppData = null
                Thread{
                    val param = mutableMapOf("isSelect" to "否", "controls" to "删除")
                    TeaTrack.trackNewAppEvent("deletewindow_click", param)

                    IOUtil.deleteFileOrDir(File(App.instance.filesDir, it.md5 + ".apk"))
                }.start()
            }
        }
    }

    /**
     * Refuses position 0 while videoIsDownload is set, and silently drops data missing pkg, url,
     * md5 or name. Otherwise it records the state for onPackageInstalled and writes the APK to
     * filesDir as md5 plus ".apk", the name onPackageInstalled later deletes. Only one download is
     * tracked: a new call overwrites the previous fields.
     */
    private fun startDownload(appData: AppData, isOperation: Boolean?, pos: Int, downCallback: IDownloadCallback?) {
        activity?.let {
            val pkg = appData.pkg
            val url = appData.url
            val md5 = appData.md5
            val name = appData.name
            if(pos==0&&videoIsDownload){
                it.toast("有任务下载中,请稍等")
                return
            }
            if (pkg.isNullOrBlank() || url.isNullOrBlank() || md5.isNullOrBlank() || name.isNullOrBlank()) return
            downloadingIsOperation = isOperation
            downloadingAppPos = pos
            downloadingAppData = appData
            UmengTrack.trackHomeRecStartDownload(it.baseContext, pkg, name)
            DownloadManager.getInstance(it.baseContext).startDownload(
                    AuthUtil.authUrl(url), md5, md5, appData.size,
                    it.filesDir.absolutePath + File.separator + md5 + ".apk",
                    HttpHeader.downloadHeader,
                    object : DownloadCallBack() {
                        override fun onLoading(current: Long, total: Long) {
                            downCallback?.onLoading(current, total)
                        }

                        override fun onSuccess(file: File) {
                            // 下载完成后安装: a holder's onSuccess installs the file itself, so it is
                            // installed here only when no holder takes the events.
                            if (downCallback != null) downCallback.onSuccess(file)
                            else InstallManager.installApk(it, file.absolutePath)
                        }

                        override fun onError(throwable: Throwable) {
                            // Clears only the app data; position and operation flag stay until the
                            // next download overwrites them.
                            downloadingAppData = null
                            downCallback?.onError(throwable)
                        }
                    }
            )
        }
    }

    override fun onClick(v: View?) {
        Tracker.onClick(v)
        // The video slot, when the mini-player menu setting is on and a recommendation is shown,
        // builds an AppData from that recommendation and handles it as a mini-player click.
        // Otherwise each view maps to its index 0 to 3 in homeOperationDataList.
        when (v?.id) {
            //运营位
            R.id.home_video -> {
                if(SettingsDataStore.isMiniPlayerMenuEnableCurrent()){
                    if(mHomeVideoView.currentRecommend!=null){
                        val currentRecommend = AppData(
                            mHomeVideoView.currentRecommend?.icon,
                            mHomeVideoView.currentRecommend?.cover,
                            mHomeVideoView.currentRecommend?.title,
                            "",
                            mHomeVideoView.currentRecommend?.packageName,
                            mHomeVideoView.currentRecommend?.downloadUrl,
                            mHomeVideoView.currentRecommend?.md5,
                            mHomeVideoView.currentRecommend?.apkSize!!,
                            1,
                            mHomeVideoView.currentRecommend?.link,
                            mHomeVideoView.currentRecommend?.cover,
                            mHomeVideoView.currentRecommend?.cover,
                            mHomeVideoView.currentRecommend?.channelId)
                        clickView(v,currentRecommend,0,"",true)
                    }else{
                        invokePromotionClick(v,0)
                    }
                }else{
                    invokePromotionClick(v,0)
                }
            }
            R.id.home_vertial -> {
                invokePromotionClick(v,1)
            }

            R.id.home_horizontal_one->{
                invokePromotionClick(v,2)
            }
            R.id.home_horizontal_two->{
                invokePromotionClick(v,3)
            }
        }
    }

    /**
     * Ignores clicks before the first refreshHomeConfig and on slots without a promotion; only
     * position 0 counts as a mini-player click.
     */
    private fun invokePromotionClick(v: View?,position:Int){
        if(!this::homeOperationDataList.isInitialized)return
        homeOperationDataList.getOrNull(position)?.promotion?.let {
            clickView(v, it, position, "",position==0)
        }
    }

    /**
     * Called through TopViewFocus when a slot view takes focus; records it for restore and closes
     * overlays that would cover it.
     */
    override fun viewRequest(view: View) {
        lastFocusedView = view
        when (view.id) {
            // 小运营位
            R.id.home_vertial->{
                mHomeVideoView.hideMenuPanelWithAnimator()
                dismissTopMenuOverlayWithAnim()
            }
            R.id.home_video ->{
            dismissTopMenuOverlayWithAnim()
            }
        }
    }

    override fun viewDiscardFocus() {
        mHomeVideoView.requestFocus()
    }

    /**
     * The direction is not read; focus always moves to the vertical slot.
     */
    override fun viewDirection(direction: Int) {
        mHomeVerticalView.requestFocus()
    }

    override fun showLeftTip() {
        mLinearRightTip.visibility=View.VISIBLE
    }

    /**
     * Recommendation downloads take the same path as a video-slot click at position 0, so the
     * videoIsDownload guard applies.
     */
    override fun startDownloadRecommend(appData: AppData, from: String) {
        clickView(mHomeVideoView, appData, 0, from,true)
    }

    fun isShowRecommendView() = mHomeVideoView.showRecomend()

    fun hideRecommendView() {
        mHomeVideoView.hideRecommend()
    }

    /**
     * Left key-down on the video view is always consumed; if the view handled it, the pending
     * recommendation refresh is cancelled. Digit key-downs change channel only when mini-player
     * autoplay is on and otherwise pass through.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (v?.id) {
            R.id.home_video -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event != null && event.action == KeyEvent.ACTION_DOWN) {
                    if(mHomeVideoView.handleLeftKeyEvent(event)){
                        try {
                            mDelayLoadRecommendRunnable?.let { HandlerUtil.getInstance().removeRunnable(it) }
                        } catch (t: Throwable) {
                            Log.w("Lib", "trySilent: $t", t)
                        }
                    }
                    return true
                } else if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && event != null && event.action == KeyEvent.ACTION_DOWN) {
                    if(!SettingsDataStore.isMiniPlayerAutoPlayCurrent()){
                        return false
                    }
                    mHomeVideoView.changeChannelByNum(keyCode)
                    return true
                }
            }
        }
        return false
    }

    override fun dataSuccess() {
        // Marks channel data as ready before the refresh so the video view can use it.
        mHomeVideoView.isChannelQueryDataPrepared = true
        mHomeVideoView.refreshData(true)
    }

    override fun setPreferredDefaultFocus() {
        mHomeVideoView.requestFocus()

    }

    override fun onReginSelectDialogDismiss() {
        // Passes null rather than a response; the presenter decides what a null request does.
        mHomeDataPresenter.refreshWeather(null)
    }

    override fun setMiniFragmentWeatherUi(weatherResponse: WeatherResponse) {
    }

    /**
     * Close-system-dialogs hides the focus frame and returns the activity to page 0, without
     * touching network state. Every connectivity broadcast sends a DAU event while connected,
     * toasts only on a change, reloads channel and home data before dataInited or only notifies
     * the player after it, then refreshes the network state and stores the new value.
     */
    inner class HomeReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val netConnected = NetworkUtil.isConnected(App.instance)
            if(intent?.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS){
                var activity = activity as? HomeActivity
                // A null activity also counts as not being on page 0; the focus frame is hidden
                // and setCurrentPage is skipped.
                if(activity?.getCurrentPage()!=0){
                    // 9999 为焦点框视图的id
                    (this@HomeFragment.activity?.window?.findViewById<View>(9999) as? FocusView)?.hide()
                    activity?.setCurrentPage(0)
                }
                return
            }
            if(netConnected){
                AppTrack.onEventByMoneyballSafely("launch_dau",null)

                // A reconnect reloads all data only while the first server load has not yet
                // succeeded.
                if(netConnected != this@HomeFragment.netConnected){
                    this@HomeFragment.activity?.run { toast(R.string.home_net_connected) }
                    if(dataInited){
                        SurfacePlayProxy.onNetConnected()
                    }else{//首页的数据没有请求成功时重新请求
                        ChannelDatasMananger.instance.loadData(this@HomeFragment)
                        mHomeDataPresenter.initData(true)
                        mHomeDataPresenter.initNoticeConfig()
                    }
                }
            }else{
                if (netConnected != this@HomeFragment.netConnected) this@HomeFragment.activity?.run { toast(R.string.home_net_disconnected) }
                if(dataInited){
                    SurfacePlayProxy.onNetDisconnected()
                }
            }
            refreshNetworkState()
            this@HomeFragment.netConnected = netConnected
        }
    }

    /**
     * First completes a parked channel-mismatch request when its package is the one removed. Then,
     * while no download is tracked, every row slot whose appId is the removed package is reset
     * through removeApp. If the removed package is the tracked download, its position and flag are
     * cleared but downloadingAppData stays.
     */
    inner class PkgRemoveReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (!this@HomeFragment::homeAppDataList.isInitialized) return
            val pkg = intent?.data?.schemeSpecificPart
            if (pkg.isNullOrBlank()) return
            val nedDownloadAppData = needDownloadAppData
            val pos = needDownloadAppPos
            val operation = needDownloadIsOperation
            val callback = needDownloadAppCallback
            if (nedDownloadAppData != null
                    && pos != null
                    && operation != null
                    && callback != null
                    && pkg == nedDownloadAppData.pkg) {
                // startDownload sets downloadingAppData for this same package, so the loop below
                // skips removal and the last check clears its position and flag;
                // onPackageInstalled then launches the app without logging a start event.
                startDownload(nedDownloadAppData, operation, pos, callback)
                needDownloadAppData = null
                needDownloadAppPos = null
                needDownloadIsOperation = null
                needDownloadAppCallback = null
                AppTrack.trackEvent("recommend_box_download",pkg,  (pos + 1).toString())
            }
            homeAppDataList.forEachIndexed { index, homeAppData ->
                if (downloadingAppData == null && pkg == homeAppData.appId) removeApp(index, homeAppData)
            }
            if (downloadingAppData != null
                    && pkg == downloadingAppData?.pkg) {
                downloadingAppPos = null
                downloadingIsOperation = null
            }
        }

    }


}
