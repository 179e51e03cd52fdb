/*
 * Runs the launcher's home screen as a ViewPager of two pages, a home page and an all-apps page.
 * The home page class depends on the simple-version setting, and the window background comes from
 * stored settings. In the simple version, swiping between pages fades an overlay holding an
 * asynchronously blurred copy of the window background, and a set of fields tracks which
 * background the blur belongs to. Key events go to PluginManager first, then to the visible
 * fragment's interaction hooks, and then to GlobalKeyInterceptor. A USB broadcast receiver lives
 * from onCreate to onDestroy and refreshes the home fragment's USB state.
 */
package com.cytavel.launcher.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.apps.fragment.AppMoreFragment
import com.cytavel.launcher.apps.fragment.IAllAppAdListener
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.global.GlobalKeyInterceptor
import com.cytavel.launcher.global.router.hasWifiOptPerm
import com.cytavel.launcher.global.router.tryWifiOpenAndConnectOnBoost
import com.cytavel.launcher.home.adapter.HomePageAdapter
import com.cytavel.launcher.home.fragment.HomeFragment
import com.cytavel.launcher.home.fragment.MiniHomeFragment2
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.privacy.PrivacyAgreementPage
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.surface.SurfacePlayProxy
import com.cytavel.launcher.ui.view.CustomViewPager
import com.cytavel.lib.viewpager.ViewPagerUtil
import com.cytavel.log.Logger
import jp.wasabeef.blurry.Blurry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Runs [block] and logs any thrown error instead of propagating it. */
private inline fun trySilent(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // The throwable is logged at warn level under the tag "Lib" and swallowed, so the caller
        // carries on after the block.
        Log.w("Lib", "trySilent: $e", e)
    }
}

/** Debug log with the "Wifi" tag, only built when debug logging is enabled. */
private inline fun logWifi(message: () -> String) {
    // Because the function is inline and the message is a lambda, the string is built only when
    // debug logging is enabled.
    if (Logger.isLoggable(Log.DEBUG)) {
        val msg = message()
        XLog.log(Log.DEBUG, if (!"Wifi".isBlank()) "Wifi: $msg" else msg)
    }
}

class HomeActivity : CoroutineActivity(), HomeActivityHost {

    private inline fun <reified T> findFirstInteraction(): T? {
        // The reified T lets the is-check run at runtime, and the first matching fragment in the
        // manager's list wins.
        return supportFragmentManager.fragments.firstOrNull { it is T } as? T
    }

    /**
     * Read once at construction, this flag picks the page classes, the settings key for the
     * background, and whether the blur-overlay listeners are attached.
     */
    private val isSampleVer: Boolean = SettingsDataStore.isSimpleVer()
    /**
     * This is the background resource currently applied to rootView, and onStart compares it with
     * the stored setting to detect a change.
     */
    private var currentWindowBgRes: Int = run {
        if (isSampleVer) {
            SettingsDataStore.getHomeWindowBackgroundResMini()
        } else {
            SettingsDataStore.getHomeWindowBackgroundResMain()
        }
    }
    /**
     * Holds the background resource whose blur is now shown in bgOverlay, and -1 means none has
     * finished yet.
     */
    private var currentBlurryBgRes: Int = -1
    /**
     * Holds the background resource of the blur job in flight, and -1 when no job is pending.
     */
    private var pendingBlurryBgRes: Int = -1
    /**
     * Stores the last ViewPager scroll state, which stays -1 until the first change, and onKeyUp
     * forwards keys to the all-apps page only when it is IDLE.
     */
    private var mPagerState: Int = -1
    private var isGenBlurry: Boolean = false
    /**
     * The listener of the newest blur job is kept so resetBlurry can mute it if the job is
     * abandoned.
     */
    private var blurryListener: MyImageComposerListener? = null
    private lateinit var pagerAdapter: HomePageAdapter
    private lateinit var rootView: View
    private lateinit var bgOverlay: ImageView
    private lateinit var viewPager: CustomViewPager
    private var mUsbReceiver: FileReceiver? = null

    companion object {
        /**
         * Lives in the companion, so one value is shared across instances, and onCreate resets it
         * to measure elapsed time in its logs.
         */
        var timeOnCreate = System.currentTimeMillis()
        /**
         * These indices must match the order of the classes in pageList built in initView.
         */
        const val ITEM_HOME_PAGE = 0 //首页
        const val ITEM_APP_MORE_PAGE = 1 //所有应用
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until the user has agreed, the privacy agreement stands before the home page.
        if (!SettingsDataStore().isAgreement()) {
            startActivity(Intent(this, PrivacyAgreementPage::class.java))
            // Returning before setContentView leaves the lateinit views unset and mUsbReceiver
            // null, which the null-safe unregister in onDestroy tolerates.
            finish()
            return
        }
        timeOnCreate = System.currentTimeMillis()
        println("~~~~~~onCreate完成 onttach之后消耗时间" + (System.currentTimeMillis() - App.appAttachTime) + " oncreate:" + (System.currentTimeMillis() - App.appOnCreateTime))
        if (savedInstanceState != null) {
            // Restores the flag written in onSaveInstanceState, defaulting to false.
            App.bootAppLaunched = savedInstanceState.getBoolean("bootAppLaunched", false)
        }
        setContentView(R.layout.activity_home)
        rootView = findViewById(R.id.rootView)
        // rootView must be looked up first, because updateWindowBackground sets its background.
        updateWindowBackground(currentWindowBgRes)
        bgOverlay = findViewById(R.id.bgOverlay)
        viewPager = findViewById(R.id.homeViewPager)
        initView()
        registerUsbReceiver()
        if (tryWifiOpenAndConnectOnBoost) {
            tryConnectWifi()
        }

        // The block waits until the lifecycle reaches STARTED, then covers the content frame with
        // a black view for about 1000 ms. The delay runs on Default, and execution returns to the
        // main dispatcher for removeView.
        lifecycleScope.launchWhenStarted {
            // This local shadows the rootView field and refers to the android content frame, not
            // R.id.rootView.
            val rootView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
            val blackView = View(this@HomeActivity).apply {
                setBackgroundColor(Color.BLACK)
            }
            rootView.addView(blackView)
            println("~~~~~~start 黑屏 ${System.currentTimeMillis() - timeOnCreate}")
            withContext(Dispatchers.Default) {
                delay(1000)
            }
            rootView.removeView(blackView)
        }
        println("~~~~~~onCreate:" + (System.currentTimeMillis() - timeOnCreate) + " ")
    }

    private fun tryConnectWifi() {
        var exception: Throwable? = null
        try {
            val wifiManager = this.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (!wifiManager.isWifiEnabled) {
                logWifi { "wifi 未打开，尝试打开" }
                // hasWifiOptPerm becomes true only when setWifiEnabled reports success.
                if (wifiManager.setWifiEnabled(true)) {
                    hasWifiOptPerm = true
                    logWifi { "wifi 未打开，执行打开成功" }
                }
            }
            val wi: WifiInfo? = wifiManager.connectionInfo
            // A null connection info or a blank BSSID is treated as not associated, so a reconnect
            // is requested.
            if (wi == null || wi.bssid.isNullOrBlank()) {
                val reassociate = wifiManager.reconnect()
                logWifi { "reconnect wifi, state = :$reassociate" }
            } else {
                logWifi { "wifi 已打开，不用重连" }
            }
        } catch (t: Throwable) {
            // The error is kept and reported after the try through logWifi, which means it is
            // logged only when debug logging is enabled.
            exception = t
            t.printStackTrace()
        }

        if (exception != null) {
            logWifi { "操作异常 $exception" }
        }
    }

    /**
     * Each start re-reads the stored background for the active version, and only a changed value
     * triggers a new background and a fresh blur.
     */
    override fun onStart() {
        super.onStart()
        if (isSampleVer) {
            Log.e("xp_log", "setting data store: $SettingsDataStore")
            val homeWindowBackgroundResMini = SettingsDataStore.getHomeWindowBackgroundResMini()
            if (currentWindowBgRes != homeWindowBackgroundResMini) {
                updateWindowBackground(homeWindowBackgroundResMini)
                updateBlurry()
            }
        } else {
            Log.e("xp_log", "setting data store: $SettingsDataStore")
            val homeWindowBackgroundResMain = SettingsDataStore.getHomeWindowBackgroundResMain()
            if (currentWindowBgRes != homeWindowBackgroundResMain) {
                updateWindowBackground(homeWindowBackgroundResMain)
                updateBlurry()
            }

        }
    }

    private fun updateWindowBackground(res: Int) {
        currentWindowBgRes = res
        // updateBlurry takes its source bitmap from this background, so the blur always matches
        // the last resource set here.
        rootView.setBackgroundResource(currentWindowBgRes)
    }

    override fun onDestroy() {
        SurfacePlayProxy.onDestroy()
        super.onDestroy()
        // This call is null-safe, so it also works when onCreate returned early.
        unResisterUsbReceiver()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(
            "bootAppLaunched",
            App.bootAppLaunched
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A plugin that returns true consumes the key, and nothing else sees it.
        return if (PluginManager.onKey(keyCode, event)) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (PluginManager.onKey(keyCode, event)) return true
        val currentItem = viewPager.currentItem
        // The key goes to the all-apps page only when that page is showing, the pager is at rest
        // and App.topActivity is a HomeActivity. Its result is ignored, so the key still continues
        // below.
        if (currentItem == ITEM_APP_MORE_PAGE && mPagerState == ViewPager.SCROLL_STATE_IDLE /*静止时才可以处理事件*/) {
            val activityName = App.topActivity?.javaClass?.simpleName
            if (activityName.equals("HomeActivity")) {
                findHomeAppMoreFragmentInteraction()?.onKeyUp(keyCode, event)
            }
        }
        return if (GlobalKeyInterceptor.handle(this, event)) {
            true
        } else {
            when (keyCode) {
                // Back is always consumed here, so super never finishes the launcher. On page 0 it
                // goes to the main fragment's onBackPressed, and on other pages it is simply
                // dropped.
                KeyEvent.KEYCODE_BACK -> {
                    if (viewPager.currentItem == 0) {
                        findHomeMainFragmentInteraction()?.onBackPressed()
                    }
                    true
                }
                else -> super.onKeyUp(keyCode, event)
            }
        }
    }

    fun setCurrentPage(position: Int) {
        // The scroll is animated and uses the fixed 250 ms duration set up in initView.
        viewPager.setCurrentItem(position, true)
    }

    fun getCurrentPage(): Int {
        return viewPager.currentItem
    }

    val mAllAdTopListener: IAllAppAdListener = object : IAllAppAdListener {
        override fun onUpdateAllAdListener(adList: List<SecondScreenData>?) {
            // The ad list is forwarded only when an AppMoreFragment is attached, and nothing
            // happens otherwise.
            findAppMoreFragment()?.onUpdateAllAdListener(adList)
        }
    }

    private fun findAppMoreFragment(): AppMoreFragment? {
        return supportFragmentManager.fragments.firstOrNull { it is AppMoreFragment } as? AppMoreFragment
    }

    private fun initView() {
        val pageList = if (isSampleVer) {
            // The position of each class in this list is its page index, so it must stay aligned
            // with ITEM_HOME_PAGE and ITEM_APP_MORE_PAGE.
            mutableListOf(MiniHomeFragment2::class.java, AppMoreFragment::class.java)
        } else {
            mutableListOf(HomeFragment::class.java, AppMoreFragment::class.java)
        }
        pagerAdapter = HomePageAdapter(supportFragmentManager, pageList)
        viewPager.adapter = pagerAdapter
        ViewPagerUtil.setFixedScrollDurationScroller(viewPager, 250, DecelerateInterpolator())
        viewPager.setCurrentItem(
            ITEM_HOME_PAGE,
            false
        )
        // This listener is attached in both versions, and it alone keeps mPagerState current.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                mPagerState = state
            }
        })
        if (isSampleVer) {
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    Log.d("PageScroll", "onPageSelected: position=" + position)
                }

                // The overlay alpha follows positionOffset from 0 to 1. When swiping from home, an
                // offset of 0.3 gives an alpha of 0.3, and a pixel offset of 0 hides the overlay.
                // When swiping back from all-apps, position is 0 and the offset falls from 1, so
                // the overlay fades out as home appears.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    trySilent {
                        trySilent {
                            val currentItem = viewPager.currentItem
                            if (currentItem == ITEM_HOME_PAGE) {
                                bgOverlay.alpha = (positionOffset)
                                if (positionOffsetPixels == 0) {
                                    bgOverlay.visibility = View.INVISIBLE
                                } else if (bgOverlay.visibility != View.VISIBLE) {
                                    bgOverlay.visibility = View.VISIBLE
                                }
                            } else if (currentItem == ITEM_APP_MORE_PAGE) {
                                if (position != ITEM_APP_MORE_PAGE) {
                                    if (bgOverlay.visibility != View.VISIBLE) {
                                        bgOverlay.visibility = View.VISIBLE
                                    }
                                    bgOverlay.alpha = (positionOffset)
                                }
                            }
                        }
                    }
                    Log.d(
                        "PageScroll",
                        "onPageScrolled: position=" + position +
                                " current=" + viewPager.currentItem +
                                " positionOffset=" + positionOffset +
                                " positionOffsetPixels=" + positionOffsetPixels
                    )
                }

                override fun onPageScrollStateChanged(state: Int) {
                    Log.d("PageScroll", "onPageScrollStateChanged: state=" + state)
                    trySilent {
                        // Once the pager is at rest, the overlay snaps fully: home hides it at
                        // alpha 0, and the other page shows it at alpha 1 and ensures the blur is
                        // current.
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            val currentItem = viewPager.currentItem
                            if (currentItem == ITEM_HOME_PAGE) {
                                setBgOverlayVisible(false)
                            } else {
                                if (bgOverlay.visibility != View.VISIBLE) {
                                    bgOverlay.visibility = View.VISIBLE
                                }
                                updateBlurry()
                                setBgOverlayVisible(true)
                            }
                        }
                    }
                }
            })
        }

    }

    private fun updateBlurry() {
        // No work is needed when the blur shown already matches the current background.
        if (currentBlurryBgRes == currentWindowBgRes) {
            return
        }
        // The same background is already being blurred, so a second job would be redundant.
        if (isGenBlurry && pendingBlurryBgRes == currentWindowBgRes) {
            return
        }

        // This step mutes any older job and clears the overlay, so a stale result can never land.
        resetBlurry()
        isGenBlurry = true
        pendingBlurryBgRes = currentWindowBgRes
        // sampling(4) downscales the bitmap before blurring. The source is the rootView background
        // when it is a bitmap, and otherwise the resource is loaded directly.
        Blurry.with(this)
            .sampling(4)
            .async()
            .from(((rootView.background as? BitmapDrawable)
                ?: (ResourcesCompat.getDrawable(
                    resources,
                    currentWindowBgRes,
                    theme
                ) as BitmapDrawable)).bitmap)
            .into(MyImageComposerListener(this) {
                isGenBlurry = false
                // If the background changed while the job ran, the blur is restarted for the new
                // resource. Otherwise the result is stored and recorded as currentBlurryBgRes.
                if (pendingBlurryBgRes != currentWindowBgRes) {
                    updateBlurry()
                } else {
                    // resetBlurry mutes this very listener, but the current call is already
                    // running, so its result is still applied on the next lines.
                    resetBlurry()
                    currentBlurryBgRes = currentWindowBgRes
                    bgOverlay.setImageDrawable(it)
                }
            }.also {
                blurryListener = it
            })
    }

    /**
     * Setting enable to false mutes an async result that is still pending; resetBlurry does this
     * whenever a job is abandoned. Blurry 4 hands an async result only to the ImageView it blurs
     * into, so this listener is that (unshown) view and takes the result in setImageDrawable.
     */
    private class MyImageComposerListener(
        context: Context,
        var enable: Boolean = true,
        var callback: ((BitmapDrawable?) -> Unit)?
    ) : ImageView(context) {
        override fun setImageDrawable(drawable: Drawable?) {
            if (enable) {
                callback?.invoke(drawable as? BitmapDrawable)
            }
        }

    }

    /**
     * The checks before each write skip redundant alpha and visibility updates.
     */
    private fun setBgOverlayVisible(visible: Boolean) {
        if (visible) {
            if (bgOverlay.alpha != 1f) {
                bgOverlay.alpha = (1f)
            }
            if (bgOverlay.visibility != View.VISIBLE) {
                bgOverlay.visibility = View.VISIBLE
            }
        } else {
            if (bgOverlay.alpha != 0f) {
                bgOverlay.alpha = (0f)
            }
            if (bgOverlay.visibility != View.INVISIBLE) {
                bgOverlay.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * This leaves currentBlurryBgRes untouched, so only a finished job in updateBlurry updates it.
     */
    private fun resetBlurry() {
        blurryListener?.let {
            it.enable = false
            it.callback = null
        }
        blurryListener = null
        isGenBlurry = false
        pendingBlurryBgRes = -1
        bgOverlay.setImageDrawable(null)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The current page fragment can consume a key before the views see it, and it gets a
        // second chance only when super did not consume it.
        val currentFragment = pagerAdapter.getCurrentFragment()
        val interaction = currentFragment as? HomeFragmentInteraction
        if (
            interaction?.dispatchKeyEventBeforeSuper(event) == true
        ) {
            return true
        }
        val eventAfterSuper = super.dispatchKeyEvent(event)
        return if (eventAfterSuper || interaction?.dispatchKeyEventAfterSuper(event) == true) {
            true
        } else false
    }

    private fun registerUsbReceiver() {
        val receiver = FileReceiver()
        // Only broadcasts carrying exactly this action reach the receiver.
        val usbFilter = IntentFilter("com.cytavel.launcher.UsbChangeReceiver")
        registerReceiver(receiver, usbFilter)
        mUsbReceiver = receiver
    }

    private fun unResisterUsbReceiver() {
        mUsbReceiver?.let {
            unregisterReceiver(it)
        }
        mUsbReceiver = null
    }

    inner class FileReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // The mount state is read from UsbFileManager, not from the intent, so any
                // non-null broadcast triggers the same refresh.
                findHomeMainFragmentInteraction()?.refreshUsbStatus(UsbFileManager.isMounted())
            }
        }
    }

    /**
     * The pager moves to the all-apps page only when that fragment is attached and reports data.
     * Its onResume is then called directly after the scroll starts.
     */
    override fun tryGoNextPage() {
        val appMoreFragment = findAppMoreFragment()
        appMoreFragment?.let {
            //如果没有数据，就不跳转
            if (it.hasData().not()) return

            viewPager.setCurrentItem(ITEM_APP_MORE_PAGE, true)
            it.onResume()
        }
    }

    private fun findHomeAppMoreFragmentInteraction(): HomeAppMoreFragmentInteraction? {
        // Returns the first attached fragment that implements the interface, or null when none
        // does.
        return supportFragmentManager.fragments.firstOrNull { it is HomeAppMoreFragmentInteraction } as? HomeAppMoreFragmentInteraction
    }

    private fun findHomeMainFragmentInteraction(): HomeMainFragmentInteraction? {
        return supportFragmentManager.fragments.firstOrNull { it is HomeMainFragmentInteraction } as? HomeMainFragmentInteraction
    }
}
