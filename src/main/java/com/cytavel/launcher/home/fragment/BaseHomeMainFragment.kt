/*
 * Runs the top overlay menu and the always-visible shortcut bar shared by the home page fragments,
 * and leaves the layout, the app row and the default focus to subclasses. onCreateView inflates
 * the subclass layout, and initView binds the views, installs a global focus listener and builds
 * the overlay grid. That grid's items come from HomeStatusPresenter and are diffed by
 * statusItemDiffCallback. A DPAD_UP with nowhere left to move shows the overlay with an animation;
 * focus leaving it, a delayed runnable or some menu clicks fade it out, and mOverlayInDismissAnim
 * marks the fade in progress. Every rebuild of the overlay list also refreshes the shortcut icons
 * from the same items, and a package-added receiver registered on attach forwards installs to
 * AppTrack and onPackageInstalled.
 */
package com.cytavel.launcher.home.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.Presenter

import com.bytedance.applog.tracker.Tracker
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.OnDialogDismissListener
import com.cytavel.launcher.file.FileManagerActivity
import com.cytavel.launcher.global.AppStartup
import com.cytavel.launcher.global.router.startGeneralWifiSettings
import com.cytavel.launcher.home.HomeActivityHost
import com.cytavel.launcher.home.HomeMainFragmentInteraction
import com.cytavel.launcher.home.HomeStatusPresenter
import com.cytavel.launcher.home.adapter.HomeAppAdapter
import com.cytavel.launcher.home.adapter.homeStatusBarAppPresenter
import com.cytavel.launcher.home.adapter.homeStatusBarWeatherPresenter
import com.cytavel.launcher.home.manager.HomeDataPresenter
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.network.module.HomeTopItemData
import com.cytavel.launcher.network.module.HomeTopMenuItem
import com.cytavel.launcher.network.module.HomeWeatherInfo
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.launcher.network.module.toAppInfoApiModel
import com.cytavel.launcher.search.SearchActivity
import com.cytavel.launcher.settings.NewSettingsActivity
import com.cytavel.launcher.settings.ThemeModeSettingActivity
import com.cytavel.launcher.settings.remote.RemoteActivity
import com.cytavel.lib.brv.leanback.RvalViewHolder
import com.cytavel.lib.brv.leanback.rval
import com.cytavel.log.Logger
import com.cytavel.system.cleaner.CleanupQuicklyActivity
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.HandlerUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * Subclasses must supply a layout holding every id that initView looks up, since each lookup is
 * assigned to a lateinit field without a null check; these fields can only be used after
 * onCreateView has run.
 */
abstract class BaseHomeMainFragment : Fragment(), HomeMainFragmentInteraction, HomeDataPresenter.IPresenter {
    /**
     * Passed to HomeStatusPresenter when the menu is rebuilt, and launched through AppStartup when
     * the type 70 item is clicked; while it is null that click does nothing.
     */
    protected var mScreenData: AppData? = null

    internal lateinit var mView: View
    protected lateinit var mOverlayGridView: HorizontalGridView
    protected lateinit var mOverlayBar: LinearLayout
    protected lateinit var mOverlayBackground: View
    protected lateinit var mShortcutBar: LinearLayout
    protected lateinit var mShortcutSearchIv: ImageView
    protected lateinit var mShortcutSettingIv: ImageView
    protected lateinit var mShortcutFileIv: ImageView
    protected lateinit var mShortcutNetworkIv: ImageView
    protected lateinit var mShortcutWeatherIv: ImageView
    protected lateinit var mShortcutWeatherTv: TextView
    /**
     * Slots for search, settings and file, in that order. refreshShortcutViews fills them by
     * position from the filtered menu items rather than by type, so a slot's icon can belong to a
     * different type.
     */
    private val mShortcutViews: MutableList<ImageView> = ArrayList()
    /**
     * The last weather received. Every resetTopMenuList reads it to build the weather item.
     */
    protected var mWeatherResponse: WeatherResponse? = null
    /**
     * True from the start of the fade-out until it ends or is cancelled. isOverlayShowing treats
     * the overlay as hidden during that span, so repeated dismiss calls return early.
     */
    private var mOverlayInDismissAnim = false
    /**
     * Set on attach only when the context implements HomeActivityHost, and cleared on detach.
     */
    protected var homeActivityHost: HomeActivityHost? = null
    /**
     * Chooses the USB icon over the file icon for the type 40 shortcut slot.
     */
    private var shortcutShowUsb: Boolean = false
    /**
     * Non-null exactly while this fragment holds a registration, so it doubles as the registration
     * flag.
     */
    internal var pkgInstallReceiver: PkgInstallReceiver? = null

    // The app row and the state of a home page that HomeAppKeyListener, SelectAppDismiss,
    // StartDownloadCallback and NetworkStatusTimerTask work on, whichever page they serve.
    internal abstract var homeAppDataList: MutableList<HomeAppData>
    internal abstract var homeAppAdapter: HomeAppAdapter
    internal abstract var mHomeAppView: HorizontalGridView
    internal abstract var clickHolder: Presenter.ViewHolder?
    internal abstract var videoIsDownload: Boolean
    internal abstract var netConnected: Boolean
    internal abstract var mHomeDataPresenter: HomeDataPresenter
    internal abstract fun showSelectAppDialog(position: Int, name: String?)
    internal abstract fun removeApp(index: Int, homeAppData: HomeAppData)

    /**
     * Removing the listener before adding it keeps a repeated call on the same view from
     * registering it twice. setupOverlayGridView already calls resetTopMenuList, which needs an
     * attached context; that holds here because this runs from onCreateView.
     */
    protected open fun initView(view: View) {
        // 顶部功能菜单
        view.viewTreeObserver.removeOnGlobalFocusChangeListener(autoDismissOverlayListener)
        view.viewTreeObserver.addOnGlobalFocusChangeListener(autoDismissOverlayListener)
        mOverlayBar = view.findViewById(R.id.ll_top_status)
        mOverlayGridView = view.findViewById(R.id.vg_top_menu)
        setupOverlayGridView(mOverlayGridView)
        mOverlayBackground = view.findViewById(R.id.view_top_bg)

        // 首页常驻状态栏
        mShortcutBar = view.findViewById(R.id.ll_home_status)
        mShortcutSearchIv = view.findViewById(R.id.im_search)
        mShortcutSettingIv = view.findViewById(R.id.im_settings)
        mShortcutFileIv = view.findViewById(R.id.im_file)
        mShortcutNetworkIv = view.findViewById(R.id.im_network)
        mShortcutWeatherIv = view.findViewById(R.id.im_weather)
        mShortcutWeatherTv = view.findViewById(R.id.tv_weather)

        // Clearing first keeps the list at exactly three views when the view is created again.
        mShortcutViews.clear()
        mShortcutViews.add(mShortcutSearchIv)
        mShortcutViews.add(mShortcutSettingIv)
        mShortcutViews.add(mShortcutFileIv)

        // Sets the network icon once at creation; later changes arrive through
        // refreshNetworkState.
        refreshShortcutNetworkIv()
    }

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutRes(), container, false)
        mView = view
        initView(view)
        return mView
    }

    protected abstract fun getLayoutRes(): Int
    /**
     * Listens only for PACKAGE_ADDED with the package scheme, so each intent's data carries the
     * installed package name, which PkgInstallReceiver reads as the scheme-specific part.
     */
    protected fun registerReceiver() {
        // Registers once per attach, while pkgInstallReceiver is null; unregistering clears it.
        if (pkgInstallReceiver == null) {
            pkgInstallReceiver = PkgInstallReceiver()
            val filter = IntentFilter()
            filter.addAction("android.intent.action.PACKAGE_ADDED")
            filter.addDataScheme("package")
            context?.registerReceiver(pkgInstallReceiver, filter)
        }
    }

    /**
     * Items are right- and top-aligned, with spacing scaled from 20 design units. One presenter is
     * registered for each item class. Focus changes from both presenters go to
     * onTopMenuItemFocusChanged, which restarts the auto-dismiss timer, and resetTopMenuList
     * supplies the first items.
     */
    private fun setupOverlayGridView(gridView: HorizontalGridView) {
        gridView.setGravity(Gravity.END or Gravity.TOP)
        gridView.setHorizontalSpacing(ScaleCalculator.getInstance().scaleWidth(20))
        gridView.rval {
            addClassPresenter(HomeTopItemData::class.java, homeStatusBarAppPresenter(
                HomeStatusBarMenuGridView.CORNER_RADIUS,
                HomeStatusBarMenuGridView.APP_ITEM_WIDTH,
                HomeStatusBarMenuGridView.ITEM_HEIGHT,
            ).apply {
                // This presenter only binds HomeTopItemData, so the model cast matches the
                // registered class; the same holds for HomeWeatherInfo below.
                itemClick { vh, _ -> onTopMenuItemClick(vh, vh.model as HomeTopItemData) }
                itemFocusChanged(::onTopMenuItemFocusChanged)
            })

            addClassPresenter(HomeWeatherInfo::class.java, homeStatusBarWeatherPresenter(
                HomeStatusBarMenuGridView.CORNER_RADIUS,
                HomeStatusBarMenuGridView.WEATHER_ITEM_WIDTH,
                HomeStatusBarMenuGridView.ITEM_HEIGHT,
            ).apply {
                itemClick { vh, _ -> onTopMenuWeatherClick(vh, vh.model as HomeWeatherInfo) }
                itemFocusChanged(::onTopMenuItemFocusChanged)
            })
        }
        resetTopMenuList()
    }

    /**
     * The try keeps any failure here, such as an unset mView, from stopping super.onDestroyView.
     */
    override fun onDestroyView() {
        try {
            mView.viewTreeObserver.removeOnGlobalFocusChangeListener(autoDismissOverlayListener)
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        super.onDestroyView()
    }

    protected fun isOverlayShowing() = !mOverlayInDismissAnim && mOverlayBar.visibility == View.VISIBLE

    /**
     * The overlay bar and the shortcut bar are never visible together. When hiding, if the overlay
     * was visible and still holds focus, setPreferredDefaultFocus moves focus into the page before
     * the bar goes GONE. Focus then lands where the subclass chooses, not wherever the framework
     * would send it.
     */
    protected fun switchTopMenuState(showOverlay: Boolean) {
        if (showOverlay) {
            mOverlayBackground.visibility = View.VISIBLE
            mOverlayBar.visibility = View.VISIBLE

            mShortcutBar.visibility = View.GONE
        } else {
            if (mOverlayBackground.visibility == View.VISIBLE) {//顶部菜单之前是显示的
                if (mOverlayBar.hasFocus()) {
                    setPreferredDefaultFocus()
                }
            }
            mOverlayBackground.visibility = View.GONE
            mOverlayBar.visibility = View.GONE

            mShortcutBar.visibility = View.VISIBLE
        }
    }

    /**
     * The listener is cleared before cancel, so a pending fade-out's onAnimationCancel never runs
     * and mOverlayInDismissAnim keeps its value; both callers set that flag themselves. Any
     * pending delayed dismissal is dropped too.
     */
    protected fun cancelTopMenuAnim() {
        mOverlayBar.animate().apply {
            setListener(null)
            cancel()
        }
        HandlerUtil.getInstance().handler.removeCallbacks(topMenuOverlayDelayDismissRunnable)
    }

    //---------------------------------------------------------------顶部菜单自动消失---------------------------------------------------------------
    private val autoDismissOverlayListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (Logger.isLoggable(Log.DEBUG)) {
            XLog.log(Log.DEBUG, "HomeFocus: $newFocus")
        }
        // Runs on every focus change in the view tree. Once focus leaves the overlay bar, for
        // example when DPAD_DOWN moves into the page, a visible overlay fades out.
        if (!mOverlayBar.hasFocus() && isOverlayShowing()) {
            dismissTopMenuOverlayWithAnim()
        }
    }

    /**
     * Posted by sendDelayDismissTopMenuOverlay. dismissTopMenuOverlayWithAnim sets
     * mOverlayInDismissAnim before setPreferredDefaultFocus moves focus out, so the focus listener
     * then sees the overlay as not showing and does not start a second dismissal. Exceptions are
     * logged rather than thrown out of the handler.
     */
    private val topMenuOverlayDelayDismissRunnable = Runnable {
        try {
            if (isOverlayShowing()) {
                dismissTopMenuOverlayWithAnim()
                setPreferredDefaultFocus()
            }
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    /**
     * Returns early when the overlay is hidden or already fading. Cancelling first stops a running
     * show animation and the pending timer. The bar fades to alpha 0 over 200 ms and slides back
     * from the offset set by showTopMenuOverlayWithAnim; only onAnimationEnd actually hides it,
     * while a cancel just clears the flag and leaves the bar visible.
     */
    fun dismissTopMenuOverlayWithAnim() {
        if (!isOverlayShowing()) {
            return
        }
        cancelTopMenuAnim()
        mOverlayInDismissAnim = true
        mOverlayBar.animate()
            .translationY(0F)
            .alpha(0F)
            .setDuration(200)
            .setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        switchTopMenuState(false)
                        mOverlayInDismissAnim = false
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                        mOverlayInDismissAnim = false
                    }
                },
            )
            .start()
    }

    /**
     * Removing before posting keeps a single timer, and each call restarts the countdown: true
     * waits 500 ms, false waits 8000 ms. Because every focus change calls this with false, the
     * overlay stays open as long as the user moves between items at least every 8 seconds.
     */
    private fun sendDelayDismissTopMenuOverlay(useGenericDismiss: Boolean) {
        HandlerUtil.getInstance().handler.removeCallbacks(topMenuOverlayDelayDismissRunnable)
        HandlerUtil.getInstance().handler.postDelayed(topMenuOverlayDelayDismissRunnable, if (useGenericDismiss) {
            500L
        } else {
            8000L
        },)
    }

    /**
     * Registration runs inside a try so that a failure is logged and does not break attach. If the
     * activity is not a HomeActivityHost, homeActivityHost stays null and tryToNextPage does
     * nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            registerReceiver()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        homeActivityHost = context as? HomeActivityHost
    }

    /**
     * unregisterReceiver does nothing unless both a context and the receiver are present; the try
     * logs any failure so that super.onDetach still runs.
     */
    override fun onDetach() {
        try {
            unregisterReceiver()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        super.onDetach()
        homeActivityHost = null
    }

    /**
     * Nulling the field lets a later attach register a fresh receiver.
     */
    private fun unregisterReceiver() {
        if (context != null && pkgInstallReceiver != null) {
            context?.unregisterReceiver(pkgInstallReceiver)
            pkgInstallReceiver = null
        }
    }

    /**
     * Does nothing while no HomeActivityHost is attached.
     */
    protected fun tryToNextPage() {
        homeActivityHost?.tryGoNextPage()
    }

    //---------------------------------------------------------------按键分发---------------------------------------------------------------
    override fun dispatchKeyEventBeforeSuper(event: KeyEvent) = false

    /**
     * Handles only DPAD_UP key-down. If a focusable view lies above the current focus inside
     * mView, focus moves there and the key is consumed. At the top edge the overlay opens and the
     * key is consumed; if the overlay is already showing, false leaves the key to other handlers.
     */
    override fun dispatchKeyEventAfterSuper(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            val focusFinder = FocusFinder.getInstance()
            val nextFocus = focusFinder.findNextFocus(mView as ViewGroup, mView.findFocus(), View.FOCUS_UP)
            if (nextFocus != null) {
                nextFocus.requestFocus()
                return true
            }
            if (isOverlayShowing()) {
                return false
            }
            showTopMenuOverlayWithAnim()
            return true
        }
        return false
    }

    /**
     * Returns if already showing. Clearing the flag and cancelling (with its listener removed)
     * ends any fade-out in progress without the hide in onAnimationEnd. The posted block runs
     * after the views turn visible, so the grid can select and focus position 0. That focus fires
     * the item focus callback, which starts the 8000 ms timer. The bar then slides to a scaled
     * 48-unit offset and reaches alpha 1 over 300 ms.
     */
    fun showTopMenuOverlayWithAnim() {
        if (isOverlayShowing()) {
            return
        }
        mOverlayInDismissAnim = false

        cancelTopMenuAnim()

        switchTopMenuState(true)
        mOverlayGridView.post {
            mOverlayGridView.setSelectedPosition(0)
            mOverlayGridView.requestFocus()
            refreshTopMenuWeatherDateTime(mOverlayGridView)

            mOverlayBar.animate()
                .translationY(ScaleCalculator.getInstance().scaleHeight(48).toFloat())
                .alpha(1F)
                .setDuration(300)
                .start()
        }
    }

    /**
     * Failures inside each runCatching, such as a failed startActivity, are swallowed without a
     * toast; failures elsewhere in the try are shown as a toast below.
     */
    internal fun onTopMenuItemClick(holder: RvalViewHolder, item: HomeTopItemData) {
        var err: Throwable? = null
        try {
            TeaTrack.trackNewAppEvent("menu_click", mutableMapOf("menuName" to item.title))
            // Types 20 and 50 keep this true and get the 8000 ms dismissal; every other type,
            // unknown ones included, switches to the 500 ms dismissal.
            var needDelayDismissTopMenuOverlay = true
            when (item.type) {
                10 -> {
                    // 搜索
                    context?.runCatching {
                        val intent = Intent(this, SearchActivity::class.java)
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (this !is Activity) {
                            //填入TASK堆栈
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                    needDelayDismissTopMenuOverlay = false
                }
                20 -> {
                    // 快速清理
                    requireContext().runCatching {
                        val intent = Intent(this, CleanupQuicklyActivity::class.java)
                        if (this !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                    TeaTrack.trackNewAppEvent("quick_clean", mutableMapOf("from" to "顶部菜单"))
                }
                30 -> {
                    // 跳转到设置页面
                    context?.runCatching {
                        val intent = Intent(this, NewSettingsActivity::class.java)
                        if (this !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                    needDelayDismissTopMenuOverlay = false
                }
                40 -> {
                    // 跳转到文件页面
                    context?.runCatching {
                        val intent = Intent(this, FileManagerActivity::class.java)
                        if (this !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                    needDelayDismissTopMenuOverlay = false
                }
                60 -> {
                    // 遥控器
                    context?.runCatching {
                        val intent = Intent(this, RemoteActivity::class.java)
                        if (this !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                    needDelayDismissTopMenuOverlay = false
                }
                70 -> {
                    // 跳转到手机投屏
                    context?.let {
                        // Nothing is launched while mScreenData is null.
                        val remoteAppData = mScreenData
                        if (remoteAppData != null) {
                            AppStartup.start(remoteAppData.toAppInfoApiModel(), "首页远程推送")
                        }
                    }
                    needDelayDismissTopMenuOverlay = false
                }
                50 -> {
                    // 跳转到WiFi页面
                    cancelTopMenuAnim()
                    switchTopMenuState(false)
                    HandlerUtil.getInstance().mainPostDelay(Runnable {
                        requireContext().startGeneralWifiSettings()
                    }, 50L)
                }
                51 -> {
                    // 主题和模式设置
                    holder.view.context.runCatching {
                        val intent = Intent(this, ThemeModeSettingActivity::class.java)
                        if (this !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                    needDelayDismissTopMenuOverlay = false
                }
                else -> needDelayDismissTopMenuOverlay = false
            }
            if (needDelayDismissTopMenuOverlay) {
                sendDelayDismissTopMenuOverlay(false)
            } else {
                sendDelayDismissTopMenuOverlay(true)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            err = th
        }
        // The toast shows the error message, or err.toString() when the message is null or empty.
        when (err) {
            null -> {}
            else -> requireContext().toast((if (err.message.isNullOrEmpty()) err.toString() else err.message) ?: "")
        }
    }

    /**
     * Opens RegionSelectDialog in the activity's fragment manager and hands its dismissal to the
     * subclass hook, then schedules the 500 ms overlay dismissal.
     */
    internal fun onTopMenuWeatherClick(holder: RvalViewHolder, item: HomeWeatherInfo) {
        var err: Throwable? = null
        try {
            requireActivity().supportFragmentManager.also { fragmentManager ->
                val dialog = RegionSelectDialog()
                dialog.setOnDialogDismissListener(object : OnDialogDismissListener {
                    override fun onDismiss() {
                        onReginSelectDialogDismiss()
                    }
                })
                dialog.show(fragmentManager, "RegionSelectDialog")
            }
            sendDelayDismissTopMenuOverlay(true)

        } catch (th: Throwable) {
            th.printStackTrace()
            err = th
        }
        when (err) {
            null -> {}
            else -> requireContext().toast((if (err.message.isNullOrEmpty()) err.toString() else err.message) ?: "")
        }
    }

    protected abstract fun onReginSelectDialogDismiss()

    /**
     * Called from refreshTopMenuWeather with each new weather response, before that response is
     * cached.
     */
    protected abstract fun setMiniFragmentWeatherUi(weatherResponse: WeatherResponse)

    /**
     * A menu_select event is logged only when focus is gained, but the 8000 ms timer restarts on
     * both gain and loss.
     */
    protected open fun onTopMenuItemFocusChanged(holder: RvalViewHolder, itemView: View, hasFocus: Boolean) {
        val item = holder.model
        if (hasFocus) {
            if (item is HomeTopItemData) {
                TeaTrack.trackNewAppEvent("menu_select", mutableMapOf("menuName" to item.title))
            } else if (item is HomeWeatherInfo) {
                TeaTrack.trackNewAppEvent("menu_select", mutableMapOf("menuName" to "天气"))
            }
        }
        sendDelayDismissTopMenuOverlay(false)
    }

    /**
     * This callback and the onPause, onResume and setUserVisibleHint overrides below each report
     * to Tracker before calling super.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
    }

    /**
     * Called when the overlay hides while holding focus, and when the delayed dismissal fires.
     */
    protected abstract fun setPreferredDefaultFocus()

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Rebinds only the last position; with 5 items it notifies index 4, and an empty list is
     * skipped.
     */
    protected fun refreshTopMenuWeatherDateTime(gridView: BaseGridView) {
        gridView.rval.run {
            if (itemCount > 0) {
                notifyItemChanged(itemCount - 1)
            }
        }
    }

    protected fun refreshTopMenuWeather(weatherResponse: WeatherResponse) {
        // The shortcut text is the formatted string with ℃ appended after the temperature.
        mShortcutWeatherTv.text = "${getString(
            R.string.home_status_weather,
            weatherResponse.city,
            weatherResponse.weather,
            weatherResponse.temp,
        )}℃"

        setMiniFragmentWeatherUi(weatherResponse)

        mWeatherResponse = weatherResponse

        // The overlay item shows city and weather joined by two spaces; for a city "A" and weather
        // "B" it is "A  B". A null temperature becomes an empty string.
        val weatherInfo = weatherResponse.city + "  " + weatherResponse.weather
        val temp = weatherResponse.temp ?: ""

        with(mOverlayGridView.rval) {
            // A found index (0 or above) is updated or removed in place. Otherwise, if weather is
            // enabled, the whole list is rebuilt, which re-reads mWeatherResponse set above.
            val weatherItemIndex = indexOf { it is HomeWeatherInfo }
            // 80: 天气
            val enableWeather = HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_WEATHER)
            when {
                weatherItemIndex >= 0 -> {
                    if (!enableWeather) {
                        removeAt(weatherItemIndex)
                        return
                    }
                    val weatherItem = get(weatherItemIndex) as HomeWeatherInfo
                    // If the text and temperature are unchanged, the adapter is left alone and
                    // nothing is rebound.
                    if (weatherInfo == weatherItem.weather && temp == weatherItem.temp) {
                        return
                    }
                    // A copied item replaces the old one, so the adapter sees a new object at that
                    // index.
                    replace(weatherItemIndex, weatherItem.copy(weather = weatherInfo, temp = temp))
                }
                enableWeather -> {
                    resetTopMenuList()
                }
            }
        }
    }

    protected fun refreshNetworkState() {
        refreshShortcutNetworkIv()
        refreshTopMenuNetworkItemIfExist()
    }

    /**
     * getNetworkType 0 shows ic_wireless_net_normal, 1 shows ic_wired_net_normal, and any other
     * value shows ic_no_net_normal.
     */
    internal fun refreshShortcutNetworkIv() {
        when (NetworkUtil.getNetworkType(App.instance)) {
            0 -> {
                mShortcutNetworkIv.setImageResource(R.drawable.ic_wireless_net_normal)
            }
            1 -> {
                mShortcutNetworkIv.setImageResource(R.drawable.ic_wired_net_normal)
            }
            else -> {
                mShortcutNetworkIv.setImageResource(R.drawable.ic_no_net_normal)
            }
        }
    }

    /**
     * There are four cases. If the item exists and is enabled, it is rebound in place; if it
     * exists and is disabled, it is removed. If it is missing but enabled, the whole list is
     * rebuilt, and if it is missing and disabled, nothing happens.
     */
    protected fun refreshTopMenuNetworkItemIfExist() {
        with(mOverlayGridView.rval) {
            // 50: 网络
            val networkItemIndex = indexOf { it is HomeTopItemData && it.type == 50 }
            val enableNetWork = HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_NETWORK)
            when {
                networkItemIndex >= 0 -> {
                    if (!enableNetWork) {
                        removeAt(networkItemIndex)
                        return
                    }
                    notifyItemChanged(networkItemIndex)
                }
                enableNetWork -> {
                    resetTopMenuList()
                }
            }
        }
    }

    /**
     * The title is the app name, or 手机投屏 when the name is null or blank; an unchanged title leaves
     * the item untouched.
     */
    protected fun refreshTopMenuScreencastItem(gridView: BaseGridView, appData: AppData) {
        with(gridView.rval) {
            // 70: 手机投屏
            val screencastItemIndex = indexOf { it is HomeTopItemData && it.type == 70 }
            val newTitle = (if (appData.name.isNullOrBlank()) "手机投屏" else appData.name)!!
            when {
                screencastItemIndex >= 0 -> {
                    if (!HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_SCREEN)) {
                        removeAt(screencastItemIndex)
                        return
                    }
                    val screencastItem = get(screencastItemIndex) as HomeTopItemData
                    if (screencastItem.title == newTitle) {
                        return
                    }
                    replace(screencastItemIndex, screencastItem.copy(title = newTitle))
                }
                HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_SCREEN) -> {
                    // A new screencast item goes just before the weather item, or at the end when
                    // there is none; for [10, 30, weather] it is inserted at index 2.
                    val insertIndex = indexOf { it is HomeWeatherInfo }
                    add(
                        if (insertIndex < 0) itemCount else insertIndex,
                        HomeTopItemData(
                            70,
                            newTitle,
                            R.drawable.ic_projection_focused,
                            false,
                            70,
                        ),
                    )
                }
            }
        }
    }

    //---------------------------------------------------------------status-menu---------------------------------------------------------------
    private val statusItemDiffCallback = object : DiffCallback<Any>() {
        // Top items match by type alone, any two weather items match each other, and items of
        // different classes never match. Since areContentsTheSame below is false for weather items
        // as well, the weather item is rebound on every setItems.
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            if (oldItem is HomeTopItemData && newItem is HomeTopItemData) {
                return oldItem.type == newItem.type
            } else if (oldItem is HomeWeatherInfo && newItem is HomeWeatherInfo) {
                return true
            }
            return false
        }

        // 网络(50)和文件(40)项总是重新绑定
        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem is HomeTopItemData && newItem is HomeTopItemData && newItem.type != 50 && newItem.type != 40 && newItem == oldItem
    }

    /**
     * Called from PkgInstallReceiver after the install has been tracked; the base class ignores
     * it.
     */
    protected open fun onPackageInstalled(pkgName: String) {
        // NO OP
    }

    /**
     * The rebuild is posted through the handler instead of running inside this callback.
     */
    override fun onStatusBarConfigPrepared() {
        HandlerUtil.getInstance().handler.post {
            resetTopMenuList()
        }
    }

    /**
     * Rebuilds from HomeStatusPresenter using the cached weather and screen data; it needs an
     * attached context because of requireContext.
     */
    protected fun resetTopMenuList() {
        val statusItems = HomeStatusPresenter.getTopMenuList(requireContext(), mWeatherResponse, mScreenData)
        resetTopMenuList(statusItems)
    }

    /**
     * setItems diffs against the current list with statusItemDiffCallback, and the shortcut slots
     * are refreshed from the new list. Layout is requested only when the count changes, for
     * example from 5 to 6 items.
     */
    protected fun resetTopMenuList(item: List<Any>) {
        val preCount = mOverlayGridView.rval.itemCount
        mOverlayGridView.rval.setItems(item, statusItemDiffCallback)
        refreshShortcutViews()
        if (preCount != item.size) {
            mOverlayGridView.requestLayout()
        }
    }

    protected fun refreshTopMenuUsbFileItem(isUsbAdded: Boolean) {
        runCatching {
            // The flag is set first, so that any refreshShortcutViews below picks the matching
            // icon.
            shortcutShowUsb = isUsbAdded

            var topItemIndex = -1
            for ((index, item) in mOverlayGridView.rval.unmodifiableList().withIndex()) {
                // 40: 文件
                if (item is HomeTopItemData && item.type == 40) {
                    topItemIndex = index
                    break
                }
            }

            // With no type 40 item there is nothing to move. When USB is added, the file item
            // moves to the front, turning [10, 30, 40] into [40, 10, 30]; if it is already first,
            // only the icons refresh. When USB is removed and the item is first, the list is
            // re-sorted by sortNum. runCatching swallows any failure, including a failed cast, and
            // leaves the list as it was.
            if (topItemIndex < 0) {
                return@refreshTopMenuUsbFileItem
            } else if (isUsbAdded) {
                if (topItemIndex == 0) {
                    refreshShortcutViews()
                    return@refreshTopMenuUsbFileItem
                }
                val newStatusMenuList = mOverlayGridView.rval.unmodifiableList().toMutableList()
                val topItemModel = newStatusMenuList[topItemIndex] as HomeTopMenuItem
                newStatusMenuList.removeAt(topItemIndex)
                newStatusMenuList.add(0, topItemModel)
                resetTopMenuList(newStatusMenuList)
            } else if (topItemIndex == 0) {
                val newStatusMenuList = mOverlayGridView.rval.unmodifiableList().toMutableList()
                if (newStatusMenuList.size > 1) {
                    newStatusMenuList.sortBy { (it as HomeTopMenuItem).sortNum }
                }
                resetTopMenuList(newStatusMenuList)
            }
        }
    }

    /**
     * Takes the overlay items in their current order and keeps those of type 10, 30 or 40 that may
     * show in the shortcut bar. It then maps them onto the three slots by position. For [40, 30]
     * after a USB move, slot 0 shows the USB or file icon, slot 1 shows settings, and slot 2 is
     * hidden. Every item is cast to HomeTopMenuItem, weather included.
     */
    private fun refreshShortcutViews() {
        // 10: 搜索, 30: 设置, 40: 文件
        val items = mOverlayGridView.rval.unmodifiableList().asSequence()
            .map { it as HomeTopMenuItem }
            .filter { it.canShowInShortcut && (it.type == 10 || it.type == 30 || it.type == 40) }.toList()
        mShortcutViews.forEachIndexed { index, itemView ->
            val item = items.getOrNull(index)
            if (item != null) {
                if (itemView.visibility != View.VISIBLE) {
                    itemView.visibility = View.VISIBLE
                }
                when (item.type) {
                    10 -> {
                        itemView.setImageResource(R.drawable.ic_search_normal)
                    }
                    30 -> {
                        itemView.setImageResource(R.drawable.ic_settings_normal)
                    }
                    40 -> {
                        if (shortcutShowUsb) {
                            itemView.setImageResource(R.drawable.ic_usb_normal)
                        } else {
                            itemView.setImageResource(R.drawable.ic_file_normal)
                        }
                    }
                }
            } else {
                if (itemView.visibility != View.GONE) {
                    itemView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * An inner class, so it can call the fragment's onPackageInstalled.
     */
    inner class PkgInstallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // For the package scheme the scheme-specific part is the package name; an intent
            // without one is ignored.
            val schemeSpecificPart = intent?.data?.schemeSpecificPart
            if (schemeSpecificPart.isNullOrBlank()) {
                return
            }
            AppTrack.trackInstall(schemeSpecificPart)
            onPackageInstalled(schemeSpecificPart)
        }
    }
}
