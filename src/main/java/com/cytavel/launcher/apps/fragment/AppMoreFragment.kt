/*
 * Shows the full app list as vertical pages of six-column grids beside a page indicator, and lets
 * the user open apps, pin them to the front, reorder them, and download promoted apps. sortApps
 * slices AppManager.sortedApps into the companion's pageList, and setUIElement hands those pages
 * to both adapters. Each order change writes every app's index into AppManager.KV_UTIL and then
 * calls sortApps again. Focus and move mode live in the shared pagePosition, pageItemPosition and
 * move fields, which the move methods, getRealPos and the cannotMove* checks all read, so they
 * must stay in step with the views.
 */
package com.cytavel.launcher.apps.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnChildSelectedListener
import androidx.leanback.widget.Presenter.ViewHolder
import androidx.leanback.widget.VerticalGridView
import com.bytedance.applog.tracker.Tracker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.apps.Frame
import com.cytavel.launcher.apps.adapter.AppItemAdapter.AppItemViewHolder
import com.cytavel.launcher.apps.adapter.AppTopAdAdapter.AppTopAdViewHolder
import com.cytavel.launcher.apps.adapter.PageIndicatorAdapter
import com.cytavel.launcher.apps.adapter.PageListAdapter
import com.cytavel.launcher.apps.adapter.PageListAdapter.AppPagerViewHolder
import com.cytavel.launcher.apps.appdialog.AppDialogFragment
import com.cytavel.launcher.apps.appdialog.AppSysDialogFragment
import com.cytavel.launcher.base.focus.FocusView
import com.cytavel.launcher.base.focus.IFocusView
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.home.HomeAppMoreFragmentInteraction
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.manager.AppInfoRepository
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.home.manager.PromotionDataManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeConfigResponse
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.task.AppManager.AppInfo
import com.cytavel.launcher.ui.OnListener
import com.cytavel.launcher.ui.indicator.LoadingView
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.launcher.utils.AuthUtil
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.getAssetsData
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.CacheUtil
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadCallBack
import com.velnera.appengine.download.DownloadManager
import com.velnera.uicompat.scale.ScaleCalculator
import java.io.File
import java.lang.reflect.Type
import jp.wasabeef.blurry.Blurry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * PageListAdapter is built with this fragment as its listener, so item clicks and border oversteps
 * from the page grids come back through onItemClicked and onOverstepBorder.
 */
class AppMoreFragment : Fragment(), OnListener, IAllAppAdListener,
    HomeAppMoreFragmentInteraction {

    /**
     * Set while a move that crosses pages is rebuilding the pages, and cleared 80 ms later in a
     * posted block; every move method returns at once while it is true.
     */
    var isMovingDelay = false
    private lateinit var mViewLogo: View
    private lateinit var mHomeName: TextView
    private lateinit var mPageListView: VerticalGridView
    private lateinit var mPageIndicatorView: VerticalGridView
    /**
     * Blur composer captured from the activity's decor view in initView. It stays null if the
     * fragment had no activity then, and it is handed to the system-apps dialog.
     */
    private var blurry: Blurry.ImageComposer? = null

    private lateinit var mPageLoadingView: LoadingView

    private lateinit var appReceiver: AppReceiver


    private lateinit var pageIndicatorAdapter: PageIndicatorAdapter
    /**
     * Only onUpdateAllAdListener changes this, and only ever to true. It shrinks the first page to
     * TOP_AD_PAGE_COUNT apps in sortApps and getRealPos.
     */
    private var showTopAd = false
    private var settingDataStore = SettingsDataStore()
    /**
     * Constructed with this fragment as listener, and reused across every sortApps pass rather
     * than recreated.
     */
    var pageListAdapter : PageListAdapter = PageListAdapter(this)

    /**
     * The last download started by startDownload, with its slot index. AppReceiver checks both
     * when a package is installed, then clears them.
     */
    private var downloadAppData: AppData? = null
    private var downloadPos: Int? = null

    //是否paused
    private var hasPaused = true
    private var mLastBackTime: Long = -1L
    private var mAddOrDeleteFlag = false

    //PageIndicatorView的index
    private var mIndicatorSelectPos = -1
    private var mSelectPosition = -1
    private val cacheUtil = CacheUtil("launch_top_cache", App.getInstance())

    /**
     * The layout is inflated without a parent, so attributes on its root that depend on parent
     * layout params are not applied; initView then binds every view and starts loading.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootLayout =
            inflater.inflate(R.layout.fragment_app_more, null)
        initView(rootLayout)
        return rootLayout
    }

    /**
     * Besides binding views, this sets up the selection and scroll listeners, registers the
     * package receiver and starts the home config load, so it must run exactly once per created
     * view.
     */
    private fun initView(view: View) {
        mViewLogo = view.findViewById(R.id.view_logo)
        mHomeName = view.findViewById(R.id.homeName)
        mPageListView = view.findViewById(R.id.pageListView)
        mPageIndicatorView = view.findViewById(R.id.pageIndicatorView)
        mPageLoadingView = view.findViewById(R.id.pageLoadingView)
        pageIndicatorAdapter = PageIndicatorAdapter()


        // Capture uses async blur with sampling 4 and only happens when an activity is attached.
        activity?.let {
            val decorView = it.window?.decorView
            blurry =
                Blurry.with(it).async().sampling(4).capture(decorView)
        }

        // Keeps exactly one indicator dot highlighted. Moving from dot 0 to dot 2 highlights
        // holder 2, clears holder 0 and stores 2; re-selecting the same dot only re-highlights it.
        mPageIndicatorView.setOnChildSelectedListener(object : OnChildSelectedListener {
            override fun onChildSelected(
                parent: ViewGroup?,
                view: View?,
                position: Int,
                id: Long
            ) {
                pageIndicatorAdapter.changeFocus(pageIndicatorAdapter.getViewHolder(position), true)
                if (position != mIndicatorSelectPos) {
                    pageIndicatorAdapter.changeFocus(
                        pageIndicatorAdapter.getViewHolder(mIndicatorSelectPos),
                        false
                    )
                }
                mIndicatorSelectPos = position
            }

        })

        mPageListView.setOnChildSelectedListener(object : OnChildSelectedListener {
            override fun onChildSelected(
                parent: ViewGroup?,
                view: View?,
                position: Int,
                id: Long
            ) {
                mSelectPosition = position
            }

        })

        // When the focused page has scrolled to screen y 0, while resumed and not in move mode,
        // this restores item focus inside that page. It acts only if a page change is pending or
        // the last overstep was up (1) or down (3), and it resets mOverstep to -1 so one overstep
        // causes one refocus.
        mPageListView.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener{
            override fun onScrollChanged() {
                val focusedChild = mPageListView.focusedChild
                if (focusedChild != null && !hasPaused && !move) {
                    val location = IntArray(2)
                    focusedChild.getLocationOnScreen(location)
                    val y = location[1]
                    if (y == 0) {
                        //最上面的焦点item滚出视图区，设置一下pageListView的item焦点
                        if (pageListAdapter.mChangePage || mOverstep == 3 || mOverstep == 1) {
                            pageListAdapter.resetAdapterPosition(pagePosition, pageItemPosition, mOverstep)
                            mOverstep = -1
                        }
                    }

                }
            }

        })

        // Registration needs an attached activity; without one, appReceiver is left uninitialised.
        registerReceiver()

        // Runs on the main thread, so the view updates in homeConfigSuccess are safe to make after
        // initHomeConfig resumes.
        CoroutineScope(Dispatchers.Main).launch {
            initHomeConfig()

        }

    }

    /**
     * Works only from the string cached under "key_home_config". With no cached value, or a result
     * with no operation list, nothing changes and the title keeps its layout text.
     */
    private suspend fun initHomeConfig() {
        var homeResponseData: HomeConfigResponse? = HomeCacheManager.getString("key_home_config", null)?.let {
            AppNetwork.getHomeConfig(
                it
            )
        }
        Log.e("xp_log", "homeResponseData: $homeResponseData")
        homeResponseData?.let {
            if (it.operation != null) {
                PromotionDataManager.filterPromotions(it)
                homeConfigSuccess(it)
            }
        }

    }

    /**
     * Sorts the operation entries by index in place, so later readers of this response see them in
     * display order. The title comes from desktopConfig.appName.
     */
    private fun homeConfigSuccess(homeResponseData: HomeConfigResponse) {
        val operation = homeResponseData.operation!!
        if (operation.size > 1) {
            (operation as MutableList).sortBy { it.index }
        }
        mHomeName.text = homeResponseData.desktopConfig?.appName
    }

    /**
     * Parses the bundled "home" asset as a list of HomeOperationData, clears the repository's home
     * app list and falls back to the app_name string for the title.
     */
    private suspend fun homeConfigFailure() {
        val string = App.getInstance().getAssetsData("home")
        val typeOfT: Type = object : TypeToken<List<HomeOperationData>>() {
        }.type
        var homeOperationData: List<HomeOperationData>? = Gson().fromJson(string,typeOfT)
        AppInfoRepository.setHomeAppDataList(null)
        mHomeName.text = App.getInstance().getString(R.string.app_name)
    }

    /**
     * Returns focus tracking to the first item of the first page. It also flags a page change, so
     * the scroll listener refocuses that item once the page reaches the top.
     */
    private fun resetRequestFocusData() {
        mOverstep = -1
        pagePosition = 0
        pageItemPosition = 0
        pageListAdapter.mChangePage = true
        mFromHomePage = true
    }

    /**
     * BACK is consumed on any action: it leaves move mode, which persists the new order, or else
     * goes back to the home page. MENU opens the app dialog only outside move mode. CENTER is
     * consumed only when it ends move mode, so in normal mode it still reaches the focused app.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (move) {
                    move = false
                    leaveMoveMode()
                } else {
                    mLastBackTime = -1L
                    backMainPage()
                }
                true
            }

            KeyEvent.KEYCODE_MENU -> if (event.action == KeyEvent.ACTION_UP) {
                if (!move) {
                    showAppOperationDialog()
                }
                true
            } else {
                false
            }

            KeyEvent.KEYCODE_DPAD_CENTER -> if (event.action == KeyEvent.ACTION_UP) {
                if (move) {
                    move = false
                    leaveMoveMode()
                    true
                } else {
                    false
                }
            } else {
                false
            }

            else -> false
        }
    }

    /**
     * Stays true after the first sortApps, because that always adds at least one page, even an
     * empty one.
     */
    fun hasData() = pageList.isNotEmpty()

    /**
     * Pages are built only on the first resume. Later rebuilds come from ad updates, package
     * broadcasts and reorder actions. The focus animation is disabled when the top ad row is
     * shown.
     */
    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
        hasPaused = false
        if (mFirstResumed) {
            mFirstResumed = false
            pageListAdapter.needFocusAnim = !showTopAd
            sortApps()
        }
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
        hasPaused = true
    }

    /**
     * Releases the package receiver registered in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    /**
     * Once a non-empty ad list arrives, showTopAd stays true, and the first page shrinks from 18
     * to 12 apps. The pages are rebuilt if apps are already loaded. The first-resume sort is left
     * to onResume().
     */
    override fun onUpdateAllAdListener(result : List<SecondScreenData>?) {
        if(!result.isNullOrEmpty()) {
            showTopAd = true
            pageListAdapter.setTopAdArray(result)
        }
        // With no apps loaded yet, the rebuild waits for the first onResume.
        if (AppManager.sortedApps.isNotEmpty()) {
            sortApps()
        }
    }

    /**
     * Synchronized because package broadcasts, ad updates and key handling can all rebuild the
     * shared pageList, which this clears and refills from scratch.
     */
    @Synchronized
    fun sortApps() {
        pageList.clear()
        val appSize = AppManager.sortedApps.size
        // 有顶部广告时第一页只放TOP_AD_PAGE_COUNT个应用，其余每页PAGE_COUNT个
        var pageCount = if (showTopAd) TOP_AD_PAGE_COUNT else PAGE_COUNT
        // Page count for N apps. Without ads, 40 apps give 40/18 = 2 remainder 4, so 3 pages. With
        // ads, 40 apps leave 28 after the first 12; 28/18 = 1 remainder 10, plus the first page,
        // gives 3 pages. Any N up to the first page's size gives exactly 1 page.
        val pageSize = if (showTopAd) {
            if (appSize > TOP_AD_PAGE_COUNT) {
                val surplusAppCount = appSize - TOP_AD_PAGE_COUNT
                if (surplusAppCount % PAGE_COUNT == 0) {
                    (surplusAppCount / PAGE_COUNT) + 1
                } else {
                    (surplusAppCount / PAGE_COUNT) + 2
                }
            }else{
                1
            }
        }else{
            if (appSize > PAGE_COUNT) {
                if (appSize % PAGE_COUNT == 0) {
                    appSize / PAGE_COUNT
                } else {
                    (appSize / PAGE_COUNT) + 1
                }
            }else{
                1
            }
        }

        // A single page holds the whole sorted list, even when it is empty.
        if(pageSize == 1){
            pageList.add(AppManager.sortedApps)
        } else {
            for (i in 0 until pageSize) {
                var nextNum = 0
                var currentNum = 0
                // Page bounds, traced for 40 apps without ads: page 0 is [0,18), the middle page 1
                // is [18,36), and the last page 2 is [36,40). With ads the same loop gives [0,12),
                // [12,30) and [30,40), matching getRealPos.
                currentNum = if (i == 0) {
                    nextNum = pageCount
                    i
                } else if (i == pageSize - 1) {
                    nextNum = appSize
                    (i - 1) * PAGE_COUNT + pageCount
                } else {
                    if(i > 0){
                        nextNum = pageCount + i * PAGE_COUNT
                    }
                    (i - 1) * PAGE_COUNT + pageCount
                }

                val subList = AppManager.sortedApps.subList(currentNum,nextNum)
                pageList.add(subList)
            }
        }
        setUIElement()
    }

    /**
     * Pushes pageList into both grids and places the selection on pagePosition. It also stops the
     * loading view and flags a page change, so the scroll listener restores item focus.
     */
    private fun setUIElement() {
        mPageListView.setNumColumns(1)
        mPageListView.setVerticalSpacing(0)
        pageListAdapter.setData(pageList)
        mPageListView.adapter = pageListAdapter
        // Clamps focus when pages shrink. If pagePosition was 2 and a removal leaves 2 pages, it
        // becomes page 1, at that page's last item.
        if (pagePosition > pageList.size - 1) {
            pagePosition = pageList.size - 1
            pageItemPosition = pageList[pagePosition].size - 1
        }
        // The indicator shows only for two or more pages. Its height fits n dots of scaled size 12
        // plus n-1 scaled gaps of 12 and padding on both ends.
        if(pageList.size > 1){
            mPageIndicatorView.visibility = View.VISIBLE
            val margin = ScaleCalculator.getInstance().scaleHeight(6)

            val width = ScaleCalculator.getInstance().scaleHeight(12)
            mPageIndicatorView.setNumColumns(1)
            mPageIndicatorView.setVerticalSpacing(width)
            mPageIndicatorView.setPadding(margin, margin, margin, margin)
            val layoutParams = mPageIndicatorView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.rightMargin = ScaleCalculator.getInstance().scaleHeight(22)
            layoutParams.width = margin * 2 + width
            layoutParams.height = margin * 2 + pageList.size * ScaleCalculator.getInstance().scaleWidth(12) + width * (pageList.size - 1)
            mPageIndicatorView.layoutParams = layoutParams
            mPageIndicatorView.adapter = pageIndicatorAdapter
            pageIndicatorAdapter.setData(pageList)
            mPageIndicatorView.selectedPosition = pagePosition
        }else{
            mPageIndicatorView.visibility = View.GONE
        }

        mPageListView.selectedPosition = pagePosition
        mPageLoadingView.stopLoading()
        pageListAdapter.mChangePage = true

        if (hasPaused) {
            mPausedSetUi = true
        }
    }

    /**
     * Reads the focused page and item from the grids into the shared positions. The dialog opens
     * only for a non-system app whose item view currently has focus, anchored to that view's
     * on-screen frame.
     */
    private fun showAppOperationDialog() {
        pagePosition = mPageListView.selectedPosition
        val viewHolder = pageListAdapter.getViewHolder(pagePosition)
        if (viewHolder is AppPagerViewHolder) {
            val vh: AppPagerViewHolder = viewHolder
            pageItemPosition = vh.mItemGridView.selectedPosition
            val obj: Any? =
                vh.mItemAdapter.getItem(pageItemPosition)
            if (obj is AppInfo) {
                val info = obj
                if (info.isSys) return
                val pliViewHolder: ViewHolder? = vh.mItemAdapter.getViewHolder(pageItemPosition)
                if (pliViewHolder != null) {
                    val view = pliViewHolder.view
                    if (view != null) {
                        if (view.hasFocus()) {
                            val location = IntArray(2)
                            view.getLocationOnScreen(location)
                            val frame =
                                Frame(location[0], location[1], view.getWidth(), view.getHeight())
                            val dialogFragment =
                                AppDialogFragment(frame, info, 1)
                            dialogFragment.setAppActionCallback(object :
                                AppDialogFragment.OnAppActionCallback {
                                // Pinning moves the app to index 0, rewrites every stored index to
                                // match, and rebuilds the pages with focus on the first item of
                                // the first page.
                                override fun onTop() {
                                    dialogFragment.dismissAllowingStateLoss()
                                    mOverstep = -1
                                    pagePosition = 0
                                    pageItemPosition = 0

                                    for (app in AppManager.sortedApps) {
                                        if (info.pkgName == app.pkgName) {
                                            AppManager.sortedApps.remove(app)
                                            AppManager.sortedApps.add(0, app)
                                            break
                                        }
                                    }
                                    var index = 0
                                    for (app: AppInfo in AppManager.sortedApps) {
                                        AppManager.KV_UTIL.putInt(app.pkgName, index)
                                        index++
                                    }
                                    sortApps()
                                }

                                // Starts move mode on the item the dialog was opened for;
                                // pageItemPosition was set from the grid just above.
                                override fun onMove() {
                                    dialogFragment.dismissAllowingStateLoss()
                                    inMoveMode(vh, pageItemPosition)
                                }

                                override fun onReplace() {

                                }

                                override fun onRemove() {

                                }
                            })
                            activity?.let {
                                dialogFragment.show(
                                    it.supportFragmentManager,
                                    "AppDialogFragment"
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The arrows shown follow the companion checks for the current pageItemPosition. From here on,
     * dispatchKeyEventBeforeSuper routes the D-pad to the move methods.
     */
    fun inMoveMode(vh: AppPagerViewHolder, pos: Int) {
        vh.mItemAdapter.showMoveArrow(
            pos,
            !cannotMoveLeft(), !cannotMoveRight(), !cannotMoveUp(), !cannotMoveDown()
        )
        move = true
        vh.mMoveTip.visibility = View.VISIBLE
    }

    /**
     * Ends move mode by persisting the current order and rebuilding the pages. Arrow and tip
     * cleanup, and the refocus, run 100 ms later, against the holders at the shared positions
     * after the rebuild.
     */
    private fun leaveMoveMode() {
        var index = 0
        for (app: AppInfo in AppManager.sortedApps) {
            AppManager.KV_UTIL.putInt(app.pkgName, index)
            index++
        }
        sortApps()
        move = false

        mPageListView.postDelayed({
            val vh: AppPagerViewHolder =
                getPagelistHolder()
            vh.mItemAdapter.hideMoveArrow(pageItemPosition)
            vh.mMoveTip.visibility = View.GONE
            getPageItemHolder().view.requestFocus()
        }, 100)


    }

    /**
     * Last border direction passed to onOverstepBorder: 1 moves up a page and 3 moves down a page.
     * -1 means no refocus is pending for the scroll listener.
     */
    var mOverstep = -1
    private var mFromHomePage = true
    private var mPausedSetUi = false
    /**
     * Lets onResume build the pages only once.
     */
    private var mFirstResumed = true

    /**
     * Apps that are this launcher itself, cannot be launched or are blacklisted are ignored.
     * System apps go into the system list, others into the sorted list. The stored order and the
     * pages are then rebuilt, so a new non-system app shows up at once.
     */
    private fun addApp(pkgName: String) {
        if (AppManager.appIsMySelf(pkgName) || AppManager.appCannotLaunch(pkgName = pkgName)
            || AppManager.appInBlackList(pkgName)
        ) return

        val info = AppManager.getAppInfoFromPkgName(pkgName = pkgName)
        if (info != null) {
            mOverstep = -1
            mAddOrDeleteFlag = true
            if (AppManager.appIsSystem(pkgName = pkgName)) {
                AppManager.addSysApp(info)
            } else {
                AppManager.addSortedApp(info, true)
            }
            pageListAdapter.updateTopAdArray()
            var index = 0
            for (app in AppManager.sortedApps) {
                AppManager.KV_UTIL.putInt(app.pkgName, index)
                index++
            }
            sortApps()
        }
    }

    /**
     * Removes only the first entry with this package name. An unknown package still causes a
     * reindex and rebuild.
     */
    private fun deleteApp(pkgName: String) {
        mOverstep = -1
        mAddOrDeleteFlag = true
        for (app in AppManager.sortedApps) {
            if (pkgName == app.pkgName) {
                AppManager.sortedApps.remove(app)
                break
            }
        }
        pageListAdapter.updateTopAdArray()
        var index = 0
        for (app in AppManager.sortedApps) {
            AppManager.KV_UTIL.putInt(app.pkgName, index)
            index++
        }
        sortApps()
    }

    /**
     * The gridPos parameter is shadowed by the page list's actual selection. Up (1) from the top
     * ad row or the first page returns to the home page; otherwise it goes to the previous page.
     * Down (3) goes to the next page, or stays on the last one. For example, up on page 2 selects
     * page 1, keeps subPos and records 1 so the scroll listener refocuses.
     */
    override fun onOverstepBorder(gridPos: Int,parentHolder: ViewHolder?,
                                  subPos: Int,subHolder: ViewHolder?,overstep: Int) {
        var gridPos = mPageListView.selectedPosition
        if (overstep == 1) {
            pageListAdapter.mChangePage = true
            if(subHolder is AppTopAdViewHolder){
                backMainPage()
                return
            }
            if (gridPos <= 0) {
                pageItemPosition = subPos
                backMainPage()
                return
            }
            gridPos -= 1
        } else if (overstep == 3) {
            pageListAdapter.mChangePage = true
            if (gridPos < pageList.size - 1) {
                gridPos += 1
            }
        }
        pagePosition = gridPos
        mPageListView.setSelectedPositionSmooth(gridPos)
        mPageIndicatorView.selectedPosition = gridPos
        pageItemPosition = subPos
        mOverstep = overstep
    }

    /**
     * System entries open the system-apps dialog, and choosing an app there launches it. An
     * installed app whose promotion has a higher versionCode is downloaded with slot -1 instead of
     * being opened. Promoted slots download when the app is missing or outdated, and launch
     * otherwise. Tracking uses 1-based slot numbers.
     */
    override fun onItemClicked(gridPos: Int,parentHolder: ViewHolder?,subPos: Int,subHolder: ViewHolder?,item: Any?) {
        if(item is AppInfo){
            val appInfo = item
            if(appInfo.isSys){
                val appSysDialogFragment = AppSysDialogFragment(AppManager.sysApps,blurry)
                appSysDialogFragment.show(requireActivity().supportFragmentManager, "AppSysDialogFragment")
                appSysDialogFragment.setBlock {

                    AppManager.openApp(pkgName = it.pkgName, from = "桌面列表")
                    appSysDialogFragment.dismissAllowingStateLoss()
                }
            }else{
                val AppData = PromotionDataManager.allPromotions[appInfo.pkgName]
                if (AppData != null && AppData.versionCode > appInfo.versionCode) {
                    startDownload(AppData, -1, subHolder as? IDownloadCallback?)
                } else {
                    AppManager.openApp(pkgName = appInfo.pkgName, from = "桌面列表")
                }
            }
        }else if(item is AppData){
            val AppData = item
            val pkg = AppData.pkg
            if(pkg != null){
                if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
                    if (AppData.hasNewVersion()) {
                        startDownload(AppData, subPos, subHolder as? IDownloadCallback?)
                        AppTrack.trackEvent("second_box_download", pkg, (subPos + 1).toString())
                    } else {
                        AppManager.openApp(appData = AppData, from = "次屏运营位")
                        AppTrack.trackEvent("second_box_start", pkg, (subPos + 1).toString())
                    }
                } else {
                    startDownload(AppData, subPos, subHolder as? IDownloadCallback?)
                    AppTrack.trackEvent("second_box_download", pkg, (subPos + 1).toString())
                }
            }
        }
    }

    /**
     * Package broadcasts carry a package: data URI, so the scheme filter is required for the
     * receiver to get them.
     */
    private fun registerReceiver(): Intent? {
        return activity?.let {
            appReceiver = AppReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
            intentFilter.addDataScheme("package")
            it.registerReceiver(appReceiver, intentFilter)
        }
    }

    /**
     * A no-op when the fragment has no activity.
     */
    private fun unregisterReceiver(): Unit? {
        return activity?.unregisterReceiver(appReceiver)
    }

    /**
     * Resets focus to the first item, hides the window's FocusView and asks HomeActivity to show
     * page 0.
     */
    private fun backMainPage() {
        resetRequestFocusData()
        pagePosition = 0
        pageItemPosition = 0
        mPageListView.selectedPosition = 0
        mPageIndicatorView.selectedPosition = 0
        activity?.window?.findViewById<FocusView>(9999)?.hide()
        (activity as? HomeActivity)?.setCurrentPage(0)
    }

    /**
     * Returns silently unless package, URL, MD5 and name are all non-blank. The APK is saved in
     * filesDir as <md5>.apk, the same path AppReceiver deletes after install. Recording the data
     * and slot lets AppReceiver launch the app once it is installed.
     */
    private fun startDownload(appData: AppData, position: Int,downloadCallback: IDownloadCallback?) {
        activity?.let {
            val pkg = appData.pkg
            val url = appData.url
            val md5 = appData.md5
            val name = appData.name
            if (pkg.isNullOrBlank() || url.isNullOrBlank()
                || md5.isNullOrBlank() || name.isNullOrBlank()) {
                return
            }
            downloadPos = position
            downloadAppData = appData
            UmengTrack.trackHomeRecStartDownload(it.getBaseContext(), pkg, name)
            DownloadManager.getInstance(it.getBaseContext()).startDownload(
                AuthUtil.authUrl(url),
                md5,
                md5,
                appData.size,
                "${it.filesDir.absolutePath}${File.separator}$md5.apk",
                HttpHeader.downloadHeader,
                object : DownloadCallBack() {
                    // The adapter keeps a set of packages being downloaded; each end state below
                    // removes the package again.
                    override fun onStarted() {
                        pageListAdapter.setAddDownPkg(pkg)
                        downloadCallback?.onStart()
                    }

                    override fun onLoading(total: Long, current: Long) {
                        downloadCallback?.onLoading(total, current)
                    }

                    override fun onSuccess(apkPath: File) {
                        UmengTrack.trackHomeRecDownloaded(it.getBaseContext(), pkg, name)
                        pageListAdapter.removeDownPkg(pkg)
                        downloadCallback?.onSuccess(apkPath)
                        var appEvent: MutableMap<String, Any?> = mutableMapOf()
                        appEvent["from"] = "次屏运营位"
                        appEvent["appPkg"] = pkg
                        appEvent["appName"] = name
                        TeaTrack.trackNewAppEvent("app_install", appEvent)
                        // Slot -1 marks an update started from the app list, which has no slot to
                        // report.
                        if (position != -1) {
                            AppTrack.trackEvent(
                                "second_box_install",
                                pkg,
                                (position + 1).toString()
                            )
                        }
                    }

                    override fun onCancelled() {
                        pageListAdapter.removeDownPkg(pkg)
                        downloadCallback?.onCancelled()
                    }

                    // The toast depends on connectivity. If the app is already installed, it is
                    // opened anyway, so an update that failed still launches the current version.
                    override fun onError(t: Throwable) {
                        pageListAdapter.removeDownPkg(pkg)
                        if (NetworkUtil.isConnected(App.getInstance())) {
                            it.toast(R.string.home_download_failed)
                        } else {
                            it.toast(R.string.home_download_failed_no_network)
                        }
                        downloadCallback?.onError(t)
                        if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
                            AppManager.openApp(App.getInstance(), pkg, "次屏运营位")
                        }
                    }
                })
        }
    }

    /**
     * Moves only within a row. The first column shakes instead, and any failed holder lookup ends
     * move mode.
     */
    fun moveLeft() {
        if (isMovingDelay) return
        try {
            val vh: AppPagerViewHolder =
                getPagelistHolder()
            if (cannotMoveLeft()) {
                getPageItemHolder().view?.let { AnimateUtils.shakeX(it) }
            } else {
                vh.onMove(pageItemPosition, pageItemPosition - 1)
                pageItemPosition -= 1
            }
        } catch (e: java.lang.Exception) {
            leaveMoveMode()
        }
    }

    fun moveRight() {
        if (isMovingDelay) return
        try {
            val vh: AppPagerViewHolder =
                getPagelistHolder()
            if (cannotMoveRight()) {
                getPageItemHolder().view?.let { AnimateUtils.shakeX(it) }
            } else {
                vh.onMove(pageItemPosition, pageItemPosition + 1)
                pageItemPosition += 1
            }
        } catch (e: Exception) {
            leaveMoveMode()
        }
    }

    /**
     * From the first row of a later page, the app crosses to the last row of the previous page.
     * Traced with ads on page 1, item 2: real position 14; a copy is inserted at 8, the original
     * shifts to 15 and is removed. The app lands at 8 on page 0, and the new item is 12 - (6 - 2)
     * = 8. Inside a page, the move is just one row up.
     */
    fun moveUp() {
        if (isMovingDelay) return
        try {
            val vh: AppPagerViewHolder = getPagelistHolder()
            if (cannotMoveUp()) {
                //移动到第一个无法上移
                getPageItemHolder().view?.let { AnimateUtils.shakeY(it) }
            } else {
                if (pagePosition > 0 && pageItemPosition >= 0 && COLUMNS > pageItemPosition) {
                    isMovingDelay = true
                    AppManager.sortedApps.add(
                        getRealPos() - COLUMNS,
                        AppManager.sortedApps[getRealPos()]
                    )
                    AppManager.sortedApps.removeAt(getRealPos() + 1)
                    sortApps()
                    pagePosition--
                    mPageListView.setSelectedPositionSmooth(pagePosition)
                    mPageIndicatorView.selectedPosition = pagePosition
                    pageItemPosition =
                        pageList[pagePosition].size - (COLUMNS - pageItemPosition % COLUMNS)
                    mPageListView.postDelayed({
                        val vh = getPagelistHolder()
                        vh.mItemAdapter.showMoveArrow(
                            pageItemPosition,
                            !cannotMoveLeft(), !cannotMoveRight(), !cannotMoveUp(), !cannotMoveDown()
                        )
                        vh.mMoveTip.visibility = View.VISIBLE
                        isMovingDelay = false
                    }, 80L)
                } else {
                    vh.onMove(
                        pageItemPosition,
                        pageItemPosition - COLUMNS
                    )
                    pageItemPosition -= COLUMNS
                }
            }
        }catch (e: Exception) {
            leaveMoveMode()
        }


    }

    /**
     * On the last page, moves stay within the page. From the last row of another page, the app
     * crosses to the first row of the next page. Traced without ads on page 0, item 14: a copy is
     * inserted at 21, index 14 is removed and the copy shifts to 20. That is page 1, item 14 % 6 =
     * 2.
     */
    fun moveDown() {
        if (isMovingDelay) return
        try {
            val vh: AppPagerViewHolder = getPagelistHolder()
            if (pagePosition == pageList.size - 1) {
                if (cannotMoveDown()) {
                    getPageItemHolder().view?.let { AnimateUtils.shakeY(it) }
                } else {
                    vh.onMove(
                        pageItemPosition,
                        pageItemPosition + COLUMNS
                    )
                    pageItemPosition += COLUMNS
                }
            } else {
                val currentPageSize = pageList[pagePosition].size
                if (currentPageSize - COLUMNS <= pageItemPosition && currentPageSize > pageItemPosition) {
                    if (cannotMoveDown()) {
                        getPageItemHolder().view?.let { AnimateUtils.shakeY(it) }
                    } else {
                        isMovingDelay = true
                        AppManager.sortedApps.add(
                            getRealPos() + COLUMNS + 1,
                            AppManager.sortedApps[getRealPos()]
                        )
                        AppManager.sortedApps.removeAt(getRealPos())
                        sortApps()
                        pagePosition++
                        mPageListView.setSelectedPositionSmooth(pagePosition)
                        mPageIndicatorView.selectedPosition = pagePosition
                        pageItemPosition %= COLUMNS

                        mPageListView.postDelayed({
                            val vh = getPagelistHolder()
                            vh.mItemAdapter.showMoveArrow(
                                pageItemPosition,
                                !cannotMoveLeft(), !cannotMoveRight(), !cannotMoveUp(), !cannotMoveDown()
                            )
                            vh.mMoveTip.visibility = View.VISIBLE
                            isMovingDelay = false
                        }, 80L)
                    }
                } else {
                    vh.onMove(
                        pageItemPosition,
                        pageItemPosition + COLUMNS
                    )
                    pageItemPosition += COLUMNS
                }
            }
        }catch (e: Exception) {
            leaveMoveMode()
        }
    }

    /**
     * Maps the shared positions to an index in AppManager.sortedApps using the same page bounds as
     * sortApps. With ads, page 2, item 5 gives 12 + 18 + 5 = 35.
     */
    fun getRealPos(): Int {
        var basePos = if (showTopAd) TOP_AD_PAGE_COUNT else PAGE_COUNT
        return if (pagePosition == 0) {
            pageItemPosition
        } else if (pagePosition == 1) {
            basePos + pageItemPosition
        } else {
            basePos + ((pagePosition - 1) * PAGE_COUNT) + pageItemPosition
        }
    }

    /**
     * The cast throws when the page holder is absent or of another type; the move methods catch
     * that and leave move mode.
     */
    fun getPagelistHolder(): AppPagerViewHolder {
        return pageListAdapter.getViewHolder(pagePosition) as AppPagerViewHolder
    }

    fun getPageItemHolder(): AppItemViewHolder {
        return getPagelistHolder().mItemAdapter.getViewHolder(pageItemPosition) as AppItemViewHolder
    }

    /**
     * Acts only in move mode. Every ACTION_DOWN is swallowed, so each D-pad press moves once, on
     * release. Other keys return false and fall through.
     */
    override fun dispatchKeyEventBeforeSuper(event: KeyEvent): Boolean {
        if (!move) return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            return true
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                moveUp()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (hasData()) {
                    moveDown()
                } else {
                    return true
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                moveLeft()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                moveRight()
                return true
            }
        }
        return false
    }

    override fun dispatchKeyEventAfterSuper(event: KeyEvent): Boolean {
        return false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }


    fun setFocusBorderView(focusBorder: IFocusView) {

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Reads the package name from the broadcast's package: URI. Whichever action arrives, any open
     * app dialog is dismissed, because the list it was opened on has changed.
     */
    inner class AppReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                if (intent == null) return
                val pkgName = intent.data?.schemeSpecificPart
                if (pkgName.isNullOrEmpty()) return

                when (intent.action) {
                    Intent.ACTION_PACKAGE_ADDED -> {
                        addApp(pkgName)
                        // When the installed package is the pending download, it is launched,
                        // tracked with its 1-based slot, and its APK is deleted on a background
                        // thread.
                        downloadAppData?.let {
                            if (pkgName == it.pkg) {
                                AppManager.openApp(appData = it)
                                downloadPos?.let { pos ->
                                    AppTrack.trackEvent(
                                        "second_box_start",
                                        pkgName,
                                        (pos + 1).toString()
                                    )
                                }
                                downloadPos = null
                                downloadAppData = null
                                Thread {
                                    var appEvent: MutableMap<String, Any?> = mutableMapOf()
                                    appEvent["isSelect"] = "否"
                                    appEvent["controls"] = "删除"
                                    TeaTrack.trackNewAppEvent("deletewindow_click",appEvent)
                                    IOUtil.deleteFileOrDir(File(App.getInstance().filesDir, "${it.md5}.apk"))
                                }.start()


                            }
                        }
                    }
                    Intent.ACTION_PACKAGE_REMOVED -> {
                        deleteApp(pkgName)
                    }
                }
                val dialogFragment: AppDialogFragment? =
                    activity?.supportFragmentManager?.findFragmentByTag("AppDialogFragment") as? AppDialogFragment
                dialogFragment?.dismissAllowingStateLoss()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Page data, focus positions and the move flag are shared in the companion, so every instance
     * and the static move checks see the same state. PAGE_COUNT is 3 rows of COLUMNS and
     * TOP_AD_PAGE_COUNT is 2 rows.
     */
    companion object {
        private val pageList: MutableList<List<AppInfo>> = ArrayList()
        @JvmField
        var pageItemPosition = 0
        @JvmField
        var pagePosition = 0
        var move = false
        const val PAGE_COUNT = 18
        const val COLUMNS = 6
        const val TOP_AD_PAGE_COUNT = 12
        /**
         * Blocks the first column; item 6, for example, cannot move left.
         */
        fun cannotMoveLeft(pos: Int = pageItemPosition): Boolean {
            return pos % COLUMNS == 0
        }

        /**
         * Blocks the last column, and on the last page also the item at size - 2. With 10 items
         * there, item 8 cannot move right.
         */
        fun cannotMoveRight(pos: Int = pageItemPosition): Boolean {
            return (pos + 1) % COLUMNS == 0 || ((pagePosition == pageList.size - 1) && (pos == pageList[pagePosition].size - 2))
        }

        /**
         * Only the first row of the first page is blocked.
         */
        fun cannotMoveUp(pos: Int = pageItemPosition): Boolean {
            return pagePosition == 0 && pos < COLUMNS
        }

        /**
         * On the last page, pos + 6 must stay below size - 1; with 10 items, items 3 and up are
         * blocked. In the last row of any other page, moving down is blocked when the next page
         * has 6 or fewer apps and the column is too far right. With 3 apps there, only columns 0
         * and 1 may move down.
         */
        fun cannotMoveDown(pos: Int = pageItemPosition): Boolean {
            val currentPageSize = pageList[pagePosition].size
            if (pagePosition == pageList.size - 1) {
                if (pageList[pagePosition].size - pos <= COLUMNS + 1) return true
            } else if (currentPageSize - COLUMNS <= pos && currentPageSize > pos) {
                val currentPageCount = COLUMNS - pageList[pagePosition + 1].size + 1
                return if (pageList[pagePosition + 1].size <= COLUMNS && COLUMNS - pos % COLUMNS <= currentPageCount) true
                else false
            }
            return false
        }

        const val TAG = "AppMoreFragment"
    }


}
