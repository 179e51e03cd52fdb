/*
 * Drives a TV launcher home screen: a grid of app slots that is filled from a presenter, kept in
 * step with package removals, and edited slot by slot through a menu-key dialog. On first start
 * the fragment builds the grid, binds the adapter, registers itself as the data view and asks the
 * presenter for data. The presenter answers through updateAppData, which pads or trims the result
 * to the default slot count and fills empty slots from cache or placeholders. homeAppDataList is
 * the shared state: each reassignment runs its observer, which publishes a position-and-sceneId
 * copy to AppInfoRepository. onResume and onStop pair the network listener and EventBus
 * registration, and a Timer periodically launches boot apps.
 */
package com.cytavel.launcher.home.fragment

import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.core.view.postDelayed
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.Presenter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.anyalytics.umeng.UmengTrack
import com.cytavel.launcher.apps.appdialog.AppDialogFragment
import com.cytavel.launcher.apps.appdialog.DialogDismiss
import com.cytavel.launcher.extensions.getScreenFrame
import com.cytavel.launcher.home.adapter.HomeAppAdapter
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.manager.AppInfoRepository
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.task.AppManager
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadCallBack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.properties.Delegates.observable
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KMutableProperty0

/**
 * !!! 描述涉及“NULL应用”的都是“空应用示意位”，特指指向的是一个空 HomeAppData（isNullApp == true） !!!
 */
const val SP_NULL_HOME_APP_DATA = "null_home_app_data"

/**
 * Acts as the IDataView the presenter reports to; initView assigns iDataView = this, so
 * updateAppData and refreshView are only reached after that first setup.
 */
class MiniHomeFragment2 : BaseHomeFragment(), IDataView {
    override fun onBindLayout(): Int? {
        return R.layout.fragment_minihome2
    }

    override fun onStart() {
        super.onStart()
        // Setup runs only while isFirstNet is true and then clears it, so coming back to the
        // screen does not rebuild the adapter or register the package receiver twice.
        if (isFirstNet) {
            initView()
            isFirstNet = false
        }
    }

    //onResume新的主页配置结束后，定时器会每隔NUM_SIXTY分钟自动启动应用
    override fun onResume() {
        super.onResume()
        XLog.d(TAG, "onResume")
        //避免重复触发
        if (isResumeOnce) {
            XLog.d(TAG, "onResume isResumeOnce return")
            return
        }
        // The flag is cleared in onStop, so this block runs once per start/stop cycle even if
        // onResume fires more than once.
        isResumeOnce = true
        autoStartApp()// 自动跳转应用
        NetworkUtil.registerListener(this, mConnectReceiver)
        // EventBus is only subscribed while offline, so it can deliver network events that restore
        // the screen.
        if (!isNetworkConnected) {
            EventBus.getDefault().register(this)
        }
        initTimerStartApp()
    }

    override fun onStop() {
        isResumeOnce = false
        NetworkUtil.unregisterListener(this, mConnectReceiver)
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelAutoStart()
    }

    /**
     * 初始化定时器
     */
    private var isTimerAlive = false
    /**
     * Holds the Timer created by initTimerStartApp; isTimerAlive stops a second one from being
     * scheduled while the first task is still running.
     */
    private var mTimer: Timer? = null
    val NUM_SIXTY = 60
    /**
     * The task first runs after 1 minute and then every NUM_SIXTY minutes. isEnter skips the first
     * run that finds apps, so the first launch happens at about 61 minutes, not 1. If the list is
     * null or empty on any run, the task cancels itself and resets isTimerAlive, so a later
     * onResume can schedule it again. Runs on the Timer's background thread.
     */
    private fun initTimerStartApp() {
        if (!isTimerAlive) {
            isTimerAlive = true
            mTimer = Timer().apply {
                var isEnter = true
                schedule(object : TimerTask() {
                    override fun run() {
                        val apps = mHomeDataPresenter.getTimerStartApps()
                        // A null list counts as empty, so a presenter that has no data yet also
                        // stops the timer.
                        val isOpenState = apps?.isEmpty() ?: true
                        if (!isOpenState) {
                            if (isEnter) {
                                isEnter = false
                            } else {
                                CytaVelLauncherStartUpManager.startBootApp(App.topActivityInstance)
                            }
                        } else {
                            //没有定时启动的应用，可以清除定时器了
                            isTimerAlive = false
                            cancel()
                        }
                    }

                }, TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(NUM_SIXTY.toLong()))
            }
        }
    }

    /**
     * Order matters: the adapter must exist before updateView binds data, and initData may call
     * back into updateAppData, which uses that adapter.
     */
    private fun initView() {
        XLog.i(TAG, "initView")
        initAppsView()
        updateView()
        initData()
        initListener()
        iDataView = this
        registerPkgReceiver()
    }

    /**
     * Uses stable IDs and focus by scroll so that focus stays on the same tile while items rebind.
     */
    private fun initAppsView() {
        mHomeAppView.focusStrategy = FocusStrategy.BY_SCROLL
        homeAppAdapter = HomeAppAdapter(MiniHomeFragment2::class.java.simpleName)
        homeAppAdapter.setHasStableIds(true)
        mHomeAppView.adapter = homeAppAdapter
        val layoutManager = mHomeAppView.layoutManager as GridLayoutManager
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A line item takes 10 spans and every other view type takes 2, so a line item is five
            // times as wide as an app tile. Unknown types fall back to 2.
            override fun getSpanSize(position: Int): Int {
                val viewType = homeAppAdapter.getItemViewType(position)
                return when (viewType) {
                    VIEWTYPE_LINE -> 10
                    VIEWTYPE_VIDEO -> 2
                    VIEWTYPE_APPLIST1 -> 2
                    VIEWTYPE_APPLIST2 -> 2
                    else -> 2
                }
            }
        }
        mHomeAppView.setItemKeyListener(HomeAppKeyListener())
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateView() {
        // On first bind the adapter is empty, so selection resets to slot 0 and the defaults are
        // assigned through a property reference. The cast lets the default list be assigned to the
        // MutableList-typed property, and the assignment still runs the observer.
        if (homeAppAdapter.item.isNullOrEmpty()) {
            setSelectPosition(0)
            //主页应用数量发生变化
            (this::homeAppDataList as KMutableProperty0<List<HomeAppData?>>).set(getDefaultHomeApps())
        }

        homeAppAdapter.update(homeAppDataList)
        // If the focused slot's holder is already laid out it is focused at once; otherwise the
        // lookup is posted until after the next layout pass.
        val currentViewHolder = mHomeAppView.findViewHolderForLayoutPosition(currentPosition)
        currentViewHolder?.let {
            homeAppAdapter.changeFocus(currentViewHolder, true)
        } ?: apply {
            mHomeAppView.post {
                mHomeAppView.findViewHolderForLayoutPosition(currentPosition)?.let {
                    homeAppAdapter.changeFocus(it, true)
                }
            }
        }
    }

    private fun initData() {
        XLog.i(TAG, "initData")
        getScreenFrame()
        // The result does not come back here; the presenter delivers it later through
        // updateAppData.
        mHomeDataPresenter.initData(true)
        mHomeDataPresenter.initNoticeConfig()
    }

    private fun initListener() {
        XLog.i(TAG, "initListener")
        mShortcutSetting.onClick {
            // Clears attach listeners before leaving for settings, so that they do not run while
            // another screen is in front.
            mHomeAppView.clearOnChildAttachStateChangeListeners()
            UmengTrack.trackHomeShortCutClicked(context, "设置")
            ComponentFactory.getInstance().startSettingActivity(requireActivity())
        }
        mShortcutNet.onClick {
            mHomeAppView.clearOnChildAttachStateChangeListeners()
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
    }

    /**
     * MiniHome App的菜单键事件监听器
     */
    private inner class HomeAppKeyListener : OnItemKeyListener {
        override fun onKeyEvent(
            containerView: View?,
            position: Int,
            keyEvent: KeyEvent?,
            keyCode: Int,
            vh: Presenter.ViewHolder?,
            item: Any?
        ): Boolean {
            Log.i("kanyunlog", "MiniHomeFragment2 setItemKeyListener position $position keyCode $keyCode")
            // Only key-up is handled, so a held key does not open several dialogs.
            if (keyEvent?.action != KeyEvent.ACTION_UP) {
                return false
            }
            if (keyCode == KeyEvent.KEYCODE_MENU && vh is HomeAppAdapter.HomeAppHolder) {
                var dialog: AppDialogFragment
                val data = homeAppDataList[position]!!
                // Slots flagged isAll, or fixed slots that carry a promotion, cannot be edited;
                // the toast explains why and the key is not consumed.
                if (data.isAll || (data.isFixed && data.promotion != null)) {
                    context?.let {
                        it.toast("该位置已被锁定，无法替换应用")
                    }
                    return false
                } else if (data.isNullApp) {
                    /**
                     * NULL应用没有默认数据时不弹出菜单
                     */
                    if (AppInfoRepository.findHomeAppData(position) == null) {
                        return false
                    }
                }
                val pkgName = data.appId
                // A blank appId builds the dialog from the slot's promotion. Otherwise it uses the
                // installed app's info, or a null AppData when the package is not found.
                dialog = if (pkgName.isNullOrBlank()) {
                    AppDialogFragment(vh.view.getScreenFrame(), data.promotion, 0)
                } else {
                    AppManager.getAppInfoFromPkgName(appPkgName = pkgName)?.let {
                        AppDialogFragment(vh.view.getScreenFrame(), it, 0)
                    } ?: AppDialogFragment(vh.view.getScreenFrame(), null as AppData?, 0)
                }
                // Attaches the slot's data and index to the dialog so that its actions can find
                // the slot.
                dialog.mSceneExtra = data
                dialog.mScenePosition = position
                dialog.setAppActionCallback(object: AppDialogFragment.OnAppActionCallback2 {
                    override fun onTop() {
                        dialog.dismissAllowingStateLoss()
                    }

                    override fun onReplace() {
                        val homeAppData = data
                        // Only the display name is needed; it is passed on so the selection list
                        // can leave out the app that is already in this slot.
                        val appInfo = context?.run {
                            AppManager.getAppInfoFromPkgName(this, appPkgName = homeAppData.appId)
                        }
                        showSelectAppDialog(position, appInfo?.name)
                        dialog.dismissAllowingStateLoss()
                    }

                    override fun onMove() {

                    }

                    override fun onRemove() {
                        val homeAppData = data
                        val appInfo = context?.run {
                            AppManager.getAppInfoFromPkgName(this, appPkgName = homeAppData.appId)
                        }
                        TeaTrack.trackNewAppEvent("routine_remove", mutableMapOf<String, Any?>("appName" to appInfo?.name))
                        removeApp(position, data)
                        dialog.dismissAllowingStateLoss()
                        // Focus returns to the grid first, and the holder is refocused after 100
                        // ms so this runs after the dialog has dismissed.
                        mHomeAppView.requestFocus()
                        mHomeAppView.postDelayed(
                            {
                                homeAppAdapter.changeFocus(
                                    mClickedAppHolder,
                                    true
                                )
                            },
                            100
                        )

                    }

                    // Restores the repository default for this slot. Removing the cache keys for
                    // the index and "ad_" plus the index keeps updateAppData from applying the old
                    // per-slot override again. The list element is written in place, which does
                    // not run the property observer. If there is no default, nothing happens and
                    // the dialog stays open.
                    override fun onRestore(dialog: DialogFragment) {
                        val appData =
                            AppInfoRepository.findHomeAppData(position)
                        appData?.let {
                            HomeCacheManager.edit {
                                remove(position.toString())
                                remove("ad_$position")
                            }
                            homeAppDataList[position] = appData
                            homeAppAdapter.replace(position, appData)
                            // Passing Unit as payload asks for a partial rebind of that one item.
                            homeAppAdapter.notifyItemChanged(position, Unit)
                            mHomeAppView.postDelayed({
                                homeAppAdapter.changeFocus(mClickedAppHolder, true)
                            }, 100)
                            dialog.dismissAllowingStateLoss()
                        }
                    }
                })
                activity?.supportFragmentManager?.let { fm ->
                    dialog.show(fm, "AppDialogFragment")
                }
                // Returning true consumes the menu key once the dialog has been shown.
                return true
            }
            return false
        }
    }


    /**
     * Used when the app selection dialog closes, to put focus back on the tile that opened it; the
     * 100 ms delay lets the dialog finish dismissing.
     */
    private inner class SelectAppDialogDismiss : DialogDismiss {
        override fun dismiss() {
            mHomeAppView.requestFocus()
            mHomeAppView.postDelayed({
                homeAppAdapter.changeFocus(mClickedAppHolder, true)
            }, 100)

        }
    }


    /**
     * Runs on the main thread through lifecycleScope and is dropped when the fragment has no
     * activity. The local homeAppDataList shadows the property; the property is only changed
     * through the explicit property references below.
     */
    @Suppress("UNCHECKED_CAST")
    override fun updateAppData(homeAppDataList: List<HomeAppData>?) {
        XLog.d(TAG, "updateAppData() homeAppDataList=$homeAppDataList")
        activity?.let {
            lifecycleScope.launch(Dispatchers.Main) {
                XLog.d(TAG, "updateAppData: $homeAppDataList")
                // In the DEBUG2 build the debug defaults set the length, and each incoming item
                // replaces the default at the same index.
                val homeAppDataList = if (BuildConfig.DEBUG2) {
                    getDefaultDebugHomeApps().mapIndexed { index, homeAppData ->
                        homeAppDataList?.getOrNull(index) ?: homeAppData
                    }
                } else {

                    //固定应用数量（包括商务固定与运营固定）
                    val fixedCount =
                        homeAppDataList?.firstOrNull { appData -> appData.position == 0 }.let {
                            // If the first item with position 0 is not fixed, no slots are fixed.
                            // If it is missing, or fixed without positionCount,
                            // DEFAULT_FIXED_COUNT applies. Otherwise positionCount is used.
                            if (it?.isFixed == false) 0 else it?.positionCount
                                ?: DEFAULT_FIXED_COUNT
                        }
                    val defaultSize = getDefaultHomeApps().size

                    // The result always has defaultSize entries. Slot 0 and slots below fixedCount
                    // take the incoming item or a placeholder; later slots fall back to the cached
                    // entry for that index first. Example: fixedCount 2, 3 incoming items,
                    // defaultSize 5 gives slots 0 to 2 from the data and slots 3 and 4 from cache
                    // keys "3" and "4" or placeholders.
                    List(defaultSize) { index ->
                        val realAppData = homeAppDataList?.getOrNull(index)
                        val nullAppData = getNullAppData(index)
                        when {
                            //第0个位置的“右侧运营位”永远不固定
                            index == 0 -> realAppData ?: nullAppData
                            //当前位置 < 固定应用数量
                            index < fixedCount -> realAppData ?: nullAppData
                            //当前位置 >= 固定应用数量
                            realAppData != null -> realAppData
                            //空数据
                            else -> HomeCacheManager.getValue<HomeAppData>(index.toString())
                                    ?: nullAppData
                        }
                    }
                }
                // The first slot's sceneId picks how the list is applied. An empty list, or an
                // activity that is finishing, leaves the screen unchanged.
                homeAppDataList.getOrNull(0)?.run {
                    if (it.isFinishing) return@run
                    when (sceneId) {
                        DownloadSceneEnum.MINIHOME2_VIDEO_CONFIG.sceneId -> {                            //小窗视频的更新
                            (this@MiniHomeFragment2::homeAppDataList as KMutableProperty0<List<HomeAppData>?>).set(
                                homeAppDataList
                            )
                            // Releases the mini video player for the activity before the adapter
                            // rebinds with the new video configuration.
                            MiniVideoPlayController.manualRelease(it)
                            homeAppAdapter.update(homeAppDataList)
                            initVideoView()
                            // Focuses slot 0 at once and again after 500 ms, because the rebind
                            // and initVideoView can replace the child view that first took focus.
                            mHomeAppView.getChildAt(0)?.requestFocus()
                            mHomeAppView.postDelayed(500) {
                                mHomeAppView.getChildAt(0)?.requestFocus()
                            }
                        }
                        DownloadSceneEnum.MINIHOME2_VIDEO_CONFIG_TWO.sceneId -> {
                            //小窗视频的更新
                            (this@MiniHomeFragment2::homeAppDataList as KMutableProperty0<List<HomeAppData>?>).set(
                                homeAppDataList
                            )
                            MiniVideoPlayController.manualRelease(it)
                            // This scene only swaps the data and releases the player; it neither
                            // reinitialises the video view nor moves focus.
                            homeAppAdapter.update(homeAppDataList)
                        }
                        else -> {
                            (this@MiniHomeFragment2::homeAppDataList as KMutableProperty0<List<HomeAppData?>>).set(homeAppDataList)
                            //更新配置
                            updateView()
                        }
                    }
                }
            }
        }
    }

    override fun refreshView() {
        XLog.i(TAG, "refreshView: ")
        // Does nothing when the fragment is detached. When online with netIconType 0, focus moves
        // to the network icon after 300 ms, once layout has settled.
        if (!isAdded) return
        activity?.let {
            if (NetworkUtil.isConnected(App.getInstance()) && netIconType == 0) {
                mNetworkNet.postDelayed(300) {
                    mNetworkNet.requestFocus()
                    XLog.i(TAG, "  mNetworkNet.requestFocus()")
                }
            }
        }
    }

    /**
     * Forwards download progress to the optional callback and records install events. Position 0
     * is the video slot, so videoIsDownload is set on start there and cleared on success, cancel
     * and error.
     */
    private inner class HomeDownloadCallBack(
        private val activity: FragmentActivity,
        private val pkg: String,
        private val name: String,
        private val appData: AppData,
        private val pos: Int,
        private val isOperation: Boolean?,
        private val callback: IDownloadCallback?
    ) : DownloadCallBack() {
        override fun onStarted() {
            if (pos == 0) {
                videoIsDownload = true
            }
            callback?.onStart()
        }

        override fun onLoading(current: Long, total: Long) {
            callback?.onLoading(current, total)
        }

        override fun onSuccess(file: File) {
            if (pos == 0) {
                videoIsDownload = false
            }
            UmengTrack.trackHomeRecDownloaded(activity.baseContext, pkg, name)
            callback?.onSuccess(file)
            // isOperation true with pos 0 is labelled "小窗列表", true with any other position
            // "右侧运营位", and false or null "常用运营位".
            val from = if (isOperation == true) {
                if (pos == 0) {
                    "小窗列表"
                } else {
                    "右侧运营位"
                }
            } else {
                "常用运营位"
            }
            TeaTrack.trackNewAppEvent(
                "app_install", mutableMapOf<String, Any?>(
                    "from" to from, "appPkg" to pkg,
                    "appName" to name
                )
            )
            // AppTrack gets a 1-based slot number. For example, pos 2 with isOperation false sends
            // "common_box_install" with "3". Position -1 and a null isOperation skip this event.
            if (isOperation != null && pos != -1) {
                if (isOperation) {
                    AppTrack.trackEvent("recommend_box_install", pkg, (pos + 1).toString())
                } else {
                    AppTrack.trackEvent("common_box_install", pkg, (pos + 1).toString())
                }
            }
        }

        override fun onCancelled() {
            if (pos == 0) {
                videoIsDownload = false
            }
            callback?.onCancelled()
        }

        override fun onError(e: Throwable?) {
            Log.e("kanyunlog", "download error minihome: $e")
            if (pos == 0) {
                videoIsDownload = false
            }
            if (NetworkUtil.isConnected(App.getInstance())) {
                activity.toast(R.string.home_download_failed)
            } else {
                activity.toast(R.string.home_download_failed_no_network)
            }
            callback?.onError(e)

            // 应用若处于安装状态则打开该应用
            if (InstallManager.isAppInstalled(App.getInstance(), pkg)) {
                AppManager.openApp(App.getInstance(), pkg, if (isOperation == true) "首页运营位" else "常用运营位")
            }
        }
    }

    /**
     * True only while a download started for slot 0 has not yet succeeded, been cancelled or
     * failed.
     */
    var videoIsDownload = false

    /**
     * 获取当前的桌面应用列表，用于绑定适配器使用
     */
    @Suppress("UNCHECKED_CAST")
    private var homeAppDataList: MutableList<HomeAppData?> by observable(mutableListOf()) { _, _, newValue ->
        val tempList = newValue.map {
            // Each reassignment publishes a copy that keeps only position and sceneId and keeps
            // null slots as null. In-place element writes, as in onRestore, do not run this
            // observer.
            if (it == null) null else HomeAppData(position = it.position, sceneId = it.sceneId)
        }
        AppInfoRepository.defaultHomeAppData = tempList
    }

    /**
     * 本地桌面应用被卸载时触发，同步更新本地缓存数据
     */
    private val onPackageRemoved = { pkgName: String ->

        homeAppDataList.forEachIndexed { index, homeAppData ->
            XLog.d("hahah", "appData=$homeAppData")
            // The slot is set to null and the same list is assigned again through the property
            // reference, so the observer republishes the repository copy.
            if (pkgName == homeAppData?.appId) {
                (this::homeAppDataList as KMutableProperty0<MutableList<HomeAppData?>>).run {
                    set(get().apply { set(index, null) })
                }
                activity?.let {
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Holder and adapter updates are posted to the main scope because the
                        // removal callback may not run on the UI thread.
                        HomeAppHolderPresenter.put(homeAppDataList[index], index)
                        homeAppAdapter.notifyItemChanged(index)
                    }
                }
            }
        }

        /**
         * 从“null_home_app_data”中移除被卸载应用
         */
        val removeIndex = AppInfoRepository.getDefaultHomeAppData().indexOfFirst {
            pkgName == it.appId
        }
        if (removeIndex >= 0) {
            HomeCacheManager.edit {
                remove("$SP_NULL_HOME_APP_DATA$removeIndex")
            }
        }
    }

    /**
     * Hand-made mutable property reference to homeAppDataList. get and set go through the property
     * itself, so set runs the observer just as a direct assignment does; the signature string
     * names the property's getter.
     */
    inner class OnPackageInstalledHomeAppDataRef(fragment: MiniHomeFragment2) :
        MutablePropertyReference0(fragment) {
        override val name: String
            get() = "homeAppDataList"

        override fun get(): List<HomeAppData?> {
            return (receiver as MiniHomeFragment2).homeAppDataList
        }

        @Suppress("UNCHECKED_CAST")
        override fun set(value: Any?) {
            (receiver as MiniHomeFragment2).homeAppDataList = value as MutableList<HomeAppData?>
        }

        override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(MiniHomeFragment2::class.java)

        override fun getSignature() = "getHomeAppDataList()Ljava/util/List;"
    }

    /**
     * Same reference as OnPackageInstalledHomeAppDataRef, with the same get, set and observer
     * behaviour.
     */
    inner class PkgRemoveHomeAppDataRef(fragment: MiniHomeFragment2) :
        MutablePropertyReference0(fragment) {
        override val name: String
            get() = "homeAppDataList"

        override fun get(): List<HomeAppData?> {
            return (receiver as MiniHomeFragment2).homeAppDataList
        }

        @Suppress("UNCHECKED_CAST")
        override fun set(value: Any?) {
            (receiver as MiniHomeFragment2).homeAppDataList = value as MutableList<HomeAppData?>
        }

        override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(MiniHomeFragment2::class.java)

        override fun getSignature() = "getHomeAppDataList()Ljava/util/List;"
    }

    /**
     * Function object that always returns the fixed "启动bootApp" label.
     */
    object RefreshHomeConfigName : () -> String {
        override fun invoke(): String = "启动bootApp"
    }

    /**
     * 网络恢复连接后点亮NetworkIv，并重新请求首页数据
     */
    private open inner class NetworkStatusTimerTask : TimerTask() {
        /**
         * Each run ends once netConnected is set. When the network is back, it sets the flag, and
         * only while the fragment has an activity posts the icon refresh and a new data request to
         * the view's thread. Then it cancels itself; while still offline it waits for the next
         * period.
         */
        override fun run() {
            if (netConnected) {
                cancel()
                return
            }
            if (NetworkUtil.isConnected(App.getInstance())) {
                netConnected = true
                App.getTopActivity()?.let {
                    if (activity == null) return@let
                    mView.post {
                        refreshShortcutNetworkIv()
                        mHomeDataPresenter.initData(true)
                        mHomeDataPresenter.initNoticeConfig()
                    }
                }
                cancel()
            }
        }
    }

    /**
     * Cleared in onStop so the next onResume runs its setup again.
     */
    private var isResumeOnce = false

    /**
     * 跳转到选择应用弹窗
     */
    fun showSelectAppDialog(position: Int, excludeName: String?) {
        UmengTrack.trackSettingAppReplaceClicked(context)
        TempPositionUtil.setReplacePosition(position.toString())
        TempPositionUtil.setBackPostion("$position")
        (activity as? MainActivity)?.showAppDialog(
            position, excludeName, SelectAppDialogDismiss(),
            HomeDownloadCallBack(
                requireActivity(), pkg = "", name = "", isOperation = true,
                appData = AppData(badge = "", category = "", weight = position),
                pos = -1, callback = null
            )
        ) {
            lifecycleScope.launch(Dispatchers.Main) {
                HomeAppHolderPresenter.put(homeAppData, position)
                homeAppAdapter.notifyItemChanged(position)
            }
            setSelectPosition(position)
        }
    }
}
