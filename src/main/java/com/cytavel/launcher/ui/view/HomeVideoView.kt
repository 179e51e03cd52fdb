/*
 * Drives a home-screen mini player tile that shows a promoted app's cover and info, plays a stream
 * in a VideoSurfaceView, and hosts a side menu list of recommendation items. It also shows
 * download progress and accepts channel numbers typed on the remote. Incoming data (setPlayData,
 * setOperationData/freshData) is stored in MiniPlayerBiz, and refreshRecommend then reloads
 * biz.recommendList and either auto-shows the menu panel once, shows the menu tip, or rebinds the
 * list. Focusing a list item runs performItemFocusImpl, which loads the cover, reports tracking
 * and schedules a debounced play runnable that opens the channel through SurfacePlayManager. The
 * player callbacks then switch between cover and video. setTopFocus must be called before the tile
 * first gains focus or a list item hits a border, because topViewFocus is lateinit and both paths
 * use it.
 */
package com.cytavel.launcher.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bytedance.applog.tracker.Tracker
import com.elvishew.xlog.XLog
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.biz.MiniPlayerBiz
import com.cytavel.launcher.global.IMAGE_CORNER_SIZE
import com.cytavel.launcher.global.applyFocusState
import com.cytavel.launcher.global.load
import com.cytavel.launcher.home.adapter.HomeRecommendAdapter
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.task.RecommendItemBean
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.network.module.HomeContentData
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.surface.SurfacePlayProxy
import com.cytavel.launcher.task.ChannelDatasMananger
import com.cytavel.launcher.ui.TopViewFocus
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.lib.core.graphics.RoundedRectShapeDrawable
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.player.IPlayCallback
import com.cytavel.player.SurfacePlayManager
import com.cytavel.player.VideoSurfaceView
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.cytavel.tvcore.util.HandlerUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.cytavel.tvcore.util.getVersionCode
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread
import kotlin.math.max

/**
 * The view is its own play callback, download callback and border, focus and click listener for
 * the menu list, so events from all these sources act on the same fields and biz instance.
 */
class HomeVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), IPlayCallback, IDownloadCallback, OverstepBorderListener,
    OnItemViewFocusedListener, OnItemViewClickedListener {

    /**
     * Property initializers run before the init block that creates the adapter, so the safe call
     * simply skips the update if biz reports a channel change that early; the adapter's play
     * channel id follows the item's playSourceUrl and may be set to null.
     */
    internal val biz = MiniPlayerBiz(context, object : MiniPlayerBiz.OnCurrentChannelIdChangedListener {
        override fun onCurrentChannelIdChanged(itemBean: RecommendItemBean?) {
            homeRecommendAdapter?.setPlayChannelId(itemBean?.playSourceUrl)
        }
    })

    /**
     * Set true in onPlaying and false in onPlayInvalid; getCurrentSelectPositionByData and the
     * play runnable use it to tell a running stream from one that still has to be opened.
     */
    var isSurfacePlaying = false
    /**
     * Cached by updateNewVersionUiState and read again when a type 1 item gains focus, so the
     * badge can be restored without recomputing it.
     */
    var hasNewVersion = false
    var refreshData = false

    /**
     * Kept so onPackageInstalled can match the promotion package and isSupportLive can inspect the
     * window-play service.
     */
    var mOperationData: HomeOperationData? = null
    /**
     * Chooses between an immediate and a delayed recommendation refresh in onPlayStart.
     */
    var isChannelQueryDataPrepared = false

    /**
     * A java.util.Timer cannot schedule again once cancelled, which is why onAttachedToWindow
     * replaces it with a fresh instance.
     */
    private var mChangeChannelByNumTimer = Timer()

    /**
     * Used both as the delay before a typed number is committed and as how long the number label
     * stays on screen, so the two end together.
     */
    private val CHANGE_CHANNEL_BY_NUMBER_INTERVAL = 2500L

    private val itemDiffCallback = ItemDiffCallback()

    /**
     * Holds the number parsed from the label after each digit; a label that fails to parse leaves
     * the previous value.
     */
    private var mChannelIndexByNum = 0
    /**
     * False means the next digit starts a new number; true means it is appended to the label.
     */
    private var mIsChangeByNumFlag = false
    /**
     * Only the latest task may run: each new digit cancels this one before scheduling a
     * replacement.
     */
    private var mChangeChannelByNumTimerTask: ChangeChannelTimerTask? = null
    /**
     * Created once and reused, because removeCallbacks only removes a pending post when it is
     * given the same Runnable instance.
     */
    private var playRunnable: Runnable? = null
    /**
     * Becomes true the first time playback is started from a focused item and is not reset in this
     * class; while it is false, refocusing the same item still starts playback.
     */
    private var prvBinderAvailable = false

    /**
     * Lazily created single instance so each item focus can cancel and repost the same auto-hide
     * task.
     */
    private var dismissRecommendRunnable: Runnable? = null

    private val hideChangeNumRunnable = Runnable { mTvChangeNum.visibility = GONE }

    /**
     * Wraps refreshRecommend so that an exception thrown while the main looper runs it is logged
     * instead of propagated.
     */
    private val refreshRecommendRunnable = Runnable {
        try {
            refreshRecommend()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
    }

    /**
     * Cached tip animator; requireMenuTipAnimator rebuilds it when its target is no longer the
     * current tip view.
     */
    private var menuTipShowAnimator: ObjectAnimator? = null
    private var isMenuTipInShowAnim = false
    /**
     * Supplied from outside through setLinearRightTip; while it is null, showing and hiding the
     * tip do nothing.
     */
    internal var mMenuTipView: View? = null

    /**
     * Together with the hide flag, isMenuPanelInAnim reads these to block key and border handling
     * while the panel is animating.
     */
    internal var isMenuPanelInShowAnim = false
    internal var isMenuPanelInHideAnim = false
    /**
     * Bound to the main looper so the Timer thread can post channel-change results and label
     * updates back to the UI thread.
     */
    val mHandler = Handler(Looper.getMainLooper())

    /**
     * Icon corner radius, scaled from a dimension resource to the current screen height.
     */
    private val icCorners = RoundedCorners(ScaleCalculator.getInstance().scaleHeight(context.resources.getDimensionPixelSize(R.dimen.p_18)))
    /**
     * Ensures the menu panel is auto-shown at most once per view instance, however many times
     * refreshRecommend runs.
     */
    private var hasMenuAutoShowHandled = false

    private lateinit var ivItem: ImageView
    private lateinit var flInfo: FrameLayout
    private lateinit var ivInfo: ImageView
    private lateinit var rlEmpty: RelativeLayout

    internal lateinit var menuPanel: FrameLayout

    internal lateinit var menuListView: VerticalGridView
    private var homeRecommendAdapter: HomeRecommendAdapter? = null

    private lateinit var tvInfoName: TextView
    private lateinit var tvInfoSlogan: TextView
    private lateinit var flNewVersion: FrameLayout
    private lateinit var mTvChangeNum: TextView
    internal lateinit var flDownload: FrameLayout
    private lateinit var tvDownload: TextView
    private lateinit var pbDownload: ProgressBarView
    private lateinit var vShadow: ShadowLayout

    private lateinit var vsvItem: VideoSurfaceView
    private lateinit var llLoading: LinearLayout
    private lateinit var flTip: FrameLayout
    private lateinit var viewBg: View

    /**
     * Lazy so the animators are created on first use, after init has looked up menuPanel and the
     * other views.
     */
    private val menuPanelShowAnimator by lazy { createMenuPanelShowAnimator(this) }
    private val menuPanelHideAnimator by lazy { createMenuPanelHideAnimator(this) }

    private lateinit var topViewFocus: TopViewFocus

    /**
     * Assigned at the end of init from one scaled corner size, so the placeholder drawable and
     * loaded covers have the same rounded corners.
     */
    private val bgCorners: RoundedCorners
    private val defaultCoverImage: Drawable

    init {
        // Inflated with attachToRoot true so the layout's views become children of this
        // FrameLayout; every findViewById below depends on it.
        LayoutInflater.from(context).inflate(R.layout.item_home_ad_video, this, true)

        ivItem = findViewById(R.id.iv_item)

        flInfo = findViewById(R.id.fl_info)
        ivInfo = findViewById(R.id.iv_info)
        rlEmpty = findViewById(R.id.rl_empty)
        menuPanel = findViewById(R.id.fl_recommend)
        menuListView = findViewById(R.id.vg_menu)
        menuListView.setBackground(RoundedRectShapeDrawable(ScaleCalculator.getInstance().scaleWidth(12)).apply {
            paint.color = 0xCC313131.toInt()
        })

        // The auto-play setting is read once, when the adapter is created.
        homeRecommendAdapter = HomeRecommendAdapter(context, SettingsDataStore.isMiniPlayerAutoPlayCurrent())
        menuListView.adapter = homeRecommendAdapter
        // Registering the tile itself routes list border, click and focus events to
        // onOverstepBorder, onItemClicked and onItemFocusChanged below.
        homeRecommendAdapter?.setOverstepBorderListener(this)
        homeRecommendAdapter?.setOnItemViewClickedListener(this)
        homeRecommendAdapter?.setOnItemViewFocusedListener(this)

        findViewById<ImageView>(R.id.im_default_icon).setImageResource(R.drawable.small_default_icon)

        rlEmpty.setBackground(RoundedRectShapeDrawable(IMAGE_CORNER_SIZE).apply {
            paint.color = 0xFF354186.toInt()
        })

        tvInfoName = findViewById(R.id.tv_info_name)
        tvInfoSlogan = findViewById(R.id.tv_info_slogan)

        flNewVersion = findViewById(R.id.fl_new_version)
        mTvChangeNum = findViewById(R.id.activity_video_change_channel_info_num)

        flDownload = findViewById(R.id.fl_download)
        tvDownload = findViewById(R.id.tv_download)
        pbDownload = findViewById(R.id.pb_download)
        // This shadow id is taken from a different R class than the other views.
        vShadow = findViewById(com.velnera.zhuomian.R.id.vshadow)

        vShadow.setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(16))

        vsvItem = findViewById(R.id.vsv_play)
        llLoading = findViewById(R.id.ll_play_loading)
        flTip = findViewById(R.id.fl_play_tip)

        viewBg = findViewById(R.id.view_bg_foucs)
        viewBg.background = ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(6))

        // The tile itself must be focusable so the remote can land on it and so hideRecommend can
        // pull focus back from the list.
        isFocusableInTouchMode = true
        isFocusable = true
        // The handler has two paths. When the tile gains focus while the panel is visible and
        // either showing or not animating at all, focus is handed to the list and the tile gets no
        // focus styling. In every other case the tile's own focus state is applied, and a panel
        // that is still animating out leaves focus on the tile.
        onFocusChangeListener = OnFocusChangeListener { view, b ->
            Tracker.onFocusChange(view, b)
            biz.logD { "videoview focus changed $b" }
            if (b && menuPanel.visibility == VISIBLE && (isMenuPanelInShowAnim || !isMenuPanelInAnim())) {
                menuListView.requestFocus()
            } else {
                vShadow.applyFocusState(b)
                ViewUtils.setViewBg(b, viewBg)
                if (b) {
                    // Only the focus-gained path reports the promotion selection event, with a
                    // fixed position of 1.
                    @Suppress("LocalVariableName") val pkg = biz.appData?.pkg
                    TeaTrack.trackNewAppEvent(
                        "rightbanner_select", mutableMapOf(
                            "title" to biz.appData?.name,
                            "appName" to pkg,
                            "position" to "1"
                        )
                    )
                    // Enlarged on focus and scaled back to 1.0 on blur, in step with the focus
                    // background.
                    AnimateUtils.scaleViewNew(this@HomeVideoView, true, 1.06f, 1.03f)
                    viewBg.visibility = VISIBLE
                    // Requires setTopFocus to have been called; reading the lateinit field before
                    // that throws UninitializedPropertyAccessException.
                    topViewFocus.viewRequest(view)
                } else {
                    viewBg.visibility = GONE
                    AnimateUtils.scaleView(this@HomeVideoView, 1.0f)
                }
            }
        }

        // The radius is scaled from a dimension resource in the same way as icCorners.
        val coverCornerSize = ScaleCalculator.getInstance()
            .scaleHeight(context.resources.getDimensionPixelSize(R.dimen.home_mini_player_image_corner_size))
        bgCorners = RoundedCorners(coverCornerSize)
        defaultCoverImage = RoundedRectShapeDrawable(coverCornerSize).apply {
            paint.color = 0xFF354186.toInt()
        }
    }

    /**
     * Inline with a lambda so the message string is only built when level 4 is loggable; the
     * MiniPlayerBiz receiver only limits where the helper can be called.
     */
    private inline fun MiniPlayerBiz.logD(message: () -> String) {
        if (Logger.isLoggable(4)) {
            val text = "biz-- ${message()}"
            XLog.log(4, "MiniPlayer: $text")
        }
    }

    private fun updateAppInfoUiStateOnCover() {
    }

    /**
     * Stored in biz, so the view and biz share one notion of the focused item; clearing it lets
     * the next refresh pick the first item again.
     */
    var currentRecommend: RecommendItemBean?
        get() = biz.currentFocusItemBean
        set(value) {
            biz.currentFocusItemBean = value
        }

    override fun addFocusables(views: ArrayList<View?>?, direction: Int) {
        super.addFocusables(views, direction)
    }

    override fun addFocusables(views: ArrayList<View?>?, direction: Int, focusableMode: Int) {
        super.addFocusables(views, direction, focusableMode)
    }

    fun setTopFocus(topViewFocus: TopViewFocus) {
        this.topViewFocus = topViewFocus
    }

    /**
     * Refreshes only if the list already holds a type 1 item. An empty list, or one with only
     * other types, is left for the refreshes triggered from onPlayStart and onPlayInvalid.
     */
    private fun refreshRecommendIfOtherDataChanged() {
        if (biz.recommendList.any { it.type == 1 }) {
            biz.logD { "refreshRecommendIfOtherDataChanged" }
            refreshRecommend()
        } else {
            biz.logD { "refreshRecommendIfOtherDataChanged invalidate." }
        }
    }

    /**
     * Stores the content in biz first, because the refresh below reads biz's state.
     */
    fun setPlayData(homeContentDatas: List<HomeContentData>?) {
        biz.logD { "setPlayData" }
        biz.setPlayData(homeContentDatas)
        refreshRecommendIfOtherDataChanged()
    }

    /**
     * Stores the whole operation data, but only its promotion goes into biz and onto the cover.
     */
    fun setOperationData(data: HomeOperationData?) {
        mOperationData = data
        freshData(data?.promotion)
    }

    /**
     * Null operation data, null windowPlay or a blank service all make isNullOrBlank true, so live
     * support is reported only for a non-blank service.
     */
    fun isSupportLive(): Boolean {
        return !mOperationData?.windowPlay?.service.isNullOrBlank()
    }

    fun getOperationDagta(): HomeOperationData? {
        return mOperationData
    }

    /**
     * The promotion goes into biz before the refresh so the reloaded list sees it. With a null
     * promotion the info overlay is hidden and the cover gets the default drawable as placeholder.
     * A non-null promotion fills the cover, icon and texts, hides any earlier download progress
     * and recomputes the new-version badge.
     */
    fun freshData(promotion: AppData?) {
        biz.logD { "setAppData" }
        biz.setAppData(promotion)
        refreshRecommendIfOtherDataChanged()
        if (promotion == null) {
            flInfo.visibility = GONE
            ivItem.load("", defaultCoverImage, bgCorners)
        } else {
            flInfo.visibility = VISIBLE
            val img = promotion.img
            ivItem.load(img, defaultCoverImage, bgCorners)
            ivInfo.load(promotion.ic, icCorners)
            tvInfoName.text = promotion.name
            tvInfoSlogan.text = promotion.slogan
            flDownload.visibility = GONE
            updateNewVersionUiState()
        }
    }

    private fun updateNewVersionUiState() {
        // The comparison with true makes null appData count as no new version.
        hasNewVersion = biz.appData?.hasNewVersion() == true
        if (hasNewVersion) {
            flNewVersion.visibility = VISIBLE
        } else {
            flNewVersion.visibility = GONE
        }
    }

    /**
     * Ignores installs of any package other than the current promotion. For a match, the focus is
     * cleared, and for the two package names in the when the installed version code is passed to
     * biz before the list and badge are refreshed; any other matching package returns without
     * refreshing.
     */
    fun onPackageInstalled(pkgName: String) {
        if (pkgName != mOperationData?.promotion?.pkg) {
            return
        }
        currentRecommend = null
        when (pkgName) {
            "com.itv.live" -> {
                biz.reFreshItvCode(context.getVersionCode(pkgName))
            }
            "com.fengyun.live" -> {
                // The version-code refresh for this package takes an Int, so the value is
                // converted with toInt.
                biz.reFreshYhCode(context.getVersionCode(pkgName).toInt())
            }
            else -> return
        }
        refreshRecommend()
        updateNewVersionUiState()
    }

    fun refreshData(refreshData: Boolean) {
        this.refreshData = refreshData
    }

    /**
     * Shared exit for refreshRecommend when the menu must not be shown: the tip and the panel are
     * both hidden.
     */
    private fun renderMenuPanelDisabled() {
        hideMenuTipView()
        hideMenuPanelWithAnimator()
        biz.logD { "[refreshRecommend] menu is invalidate（config disabled or data is smaller than 2.）,hide it" }
    }

    /**
     * Order matters. Without a network the method returns early and the current UI is left
     * unchanged. The settings switch is checked before any loading, and isMenuShowEnabled is only
     * asked after loadRecommendData, so the decision is based on the freshly loaded list.
     */
    fun refreshRecommend() {
        if (!NetworkUtil.isConnected(context)) {
            biz.logD { "[refreshRecommend] 网络不通，return" }
            return
        }
        if (!SettingsDataStore.isMiniPlayerMenuEnableCurrent()) {
            renderMenuPanelDisabled()
            return
        }
        //1.更新菜单数据
        biz.logD { "[refreshRecommend] loadRecommendData" }
        biz.loadRecommendData()

        if (!biz.isMenuShowEnabled()) {
            renderMenuPanelDisabled()
            return
        }
        biz.logD { "[refreshRecommend] loadRecommendData -> ${biz.recommendList}" }
        //2.菜单更新之后UI的调整
        handleMenuTipAndPanelUiStateAfterDataRefreshed()
    }

    /**
     * Chooses one of three UI updates. The first time auto-show is allowed, the panel slides in.
     * If the panel is hidden, the tip is shown, and when nothing is focused the first item whose
     * type is not 3 is focused to load its cover and start play. If the panel is already visible,
     * the list is only rebound.
     */
    private fun handleMenuTipAndPanelUiStateAfterDataRefreshed() {
        if (biz.isAllowMenuAutoShow() && !hasMenuAutoShowHandled) {
            biz.logD { "[refreshRecommend] 没有自动显示过菜单，进行菜单显示" }
            showMenuPanelWithAnimator()
            hasMenuAutoShowHandled = true
        } else if (menuPanel.visibility != VISIBLE) {
            biz.logD { "[refreshRecommend] 当前菜单不可见，显示menutip" }
            showMenuTipView()
            if (currentRecommend == null) {
                val firstOrNull = biz.recommendList.firstOrNull { it.type != 3 }
                biz.logD { "[refreshRecommend] 当前菜单不可见，currentRecommend == null，尝试显示第一条" }
                if (firstOrNull != null) {
                    // indexOf is called on an item just found in the list, so the max with 0 only
                    // guards against a -1 result.
                    val position =
                        max(biz.recommendList.indexOf(firstOrNull), 0)
                    biz.logD { "[refreshRecommend] performItemFocusImpl($firstOrNull,$position)" }
                    performItemFocusImpl(firstOrNull, position)
                }
            }
        } else {
            biz.logD { "[refreshRecommend] rebindMenuList" }
            rebindMenuList()
        }
    }

    /**
     * Rhythm views on the children currently attached are hidden first, so a stale play indicator
     * does not stay on a recycled row. Failures there are only logged and do not stop the rebind.
     * The new items are then diffed in, and 300 ms later RebindMenuListRunnable runs with the
     * focus flag.
     */
    internal fun rebindMenuList(requestListFocus: Boolean = false) {
        homeRecommendAdapter?.let { adapter ->
            try {
                menuListView.children.forEach { child ->
                    when (val holder = menuListView.getChildViewHolder(child)) {
                        is ItemBridgeAdapter.ViewHolder -> {
                            val itemViewHolder = holder.viewHolder
                            if (itemViewHolder is HomeRecommendAdapter.ChannelItemViewHolder) {
                                itemViewHolder.hideRhythmView()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w("Lib", "trySilent: $e", e)
            }
            adapter.setItems(biz.recommendList, itemDiffCallback)
            biz.logD { "rebind list ${biz.recommendList}" }
            menuListView.postDelayed(RebindMenuListRunnable(this, requestListFocus), 300)
        }
    }

    /**
     * Maps the current state to a list position that is never negative. When nothing is playing
     * and an item is focused, that item's index is used. Otherwise the play channel id from biz is
     * used, falling back to the focused item's channelId. Example: list [A, B, C], playing, id
     * equal to B.playSourceUrl gives 1. An id that matches nothing gives -1, which coerceAtLeast
     * turns into 0, as it does when no id is known.
     */
    internal fun getCurrentSelectPositionByData(): Int {
        val currentFocusItemBean = biz.currentFocusItemBean
        //未在播放时以焦点项定位，否则以当前频道定位
        return if (!isSurfacePlaying && currentFocusItemBean != null) {
            biz.recommendList.indexOfFirst { item -> item == currentFocusItemBean }
        } else {
            val playChannelId = biz.getCurrentFocusChannelId().ifEmpty {
                currentFocusItemBean?.channelId.orEmpty()
            }
            if (playChannelId.isNotEmpty()) {
                biz.recommendList.indexOfFirst { it.playSourceUrl == playChannelId }
            } else {
                0
            }
        }.coerceAtLeast(0)
    }

    private fun rebindMenuListWithRefreshRhythmView() {
        homeRecommendAdapter?.let { adapter ->
            adapter.setItems(biz.recommendList, null)
            menuListView.post {
                if (biz.getCurrentFocusChannelId().isNotEmpty()) {
                    val indexOfFirst =
                        biz.recommendList.indexOfFirst { it.playSourceUrl == biz.getCurrentFocusChannelId() }
                    if (indexOfFirst >= 0) {
                        menuListView.setSelectedPosition(indexOfFirst)
                    } else {
                        menuListView.setSelectedPosition(0)
                    }
                } else {
                    menuListView.setSelectedPosition(0)
                }
            }
        }
    }

    private fun updateAdapterRhythmView() {
        homeRecommendAdapter?.let { adapter ->
            val oldId = adapter.getPlayChannelId()
            val newId = biz.getCurrentFocusChannelId()
            if (oldId == newId) {
                return
            }
            adapter.setPlayChannelId(newId)
            if (!oldId.isNullOrEmpty()) {
                val indexOfFirst = adapter.indexOfFirst(prvIndexPredicate(oldId))
                if (indexOfFirst > 0) {
                    adapter.notifyItemChanged(indexOfFirst)
                }
            }
            if (newId.isNotEmpty()) {
                val indexOfFirst = adapter.indexOfFirst(currentIndexPredicate(newId))
                if (indexOfFirst > 0) {
                    adapter.notifyItemChanged(indexOfFirst)
                }
            }
        }
    }

    fun setCurrentPlayChannelIdByYunHai(channelId: String) {
        // Only the part before the first '#' is passed on, so "12#x" becomes "12" and a value
        // without '#' is passed whole. The UI is updated only when biz reports that the current
        // channel changed.
        biz.updateCurrentChannelByYunHaiReturn(channelId.split("#")[0]).takeIf { it }?.let {
            handleMenuTipAndPanelUiStateAfterDataRefreshed()
        }
    }

    /**
     * Only the first ACTION_DOWN of a press is handled; repeats and ACTION_UP return false. When
     * the menu setting is off, false is returned so the key goes on to other handlers. Otherwise
     * the key is consumed, and the panel is shown only if it is hidden, not animating, and enabled
     * after its data is reloaded; if it is not enabled, false is returned.
     */
    fun handleLeftKeyEvent(event: KeyEvent): Boolean {
        return if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0) {
            if (!SettingsDataStore.isMiniPlayerMenuEnableCurrent()) {
                false
            } else {
                if (!isMenuPanelInAnim()) {
                    if (menuPanel.visibility != VISIBLE) {
                        biz.loadRecommendData()
                        if (biz.isMenuShowEnabled()) {
                            showMenuPanelWithAnimator()
                        } else {
                            return false
                        }
                    }
                }
                true
            }
        } else {
            false
        }
    }

    private fun isMenuPanelVisible() = menuPanel.visibility == VISIBLE

    private fun isMenuPanelInAnim() = isMenuPanelInShowAnim || isMenuPanelInHideAnim

    /**
     * The tip is hidden first because the panel replaces it. If the menu is not enabled, a running
     * show animation is cancelled and a visible panel is hidden without animation. A running hide
     * animation is cancelled so showing wins. A panel that is already animating in is left alone.
     * The flag and visibility are set before start, so the focus listener already sees a visible
     * panel in its showing animation.
     */
    private fun showMenuPanelWithAnimator() {
        hideMenuTipView()
        if (!biz.isMenuShowEnabled()) {
            if (menuPanelShowAnimator.isRunning) {
                menuPanelShowAnimator.cancel()
            }
            if (menuPanel.visibility == VISIBLE) {
                menuPanel.visibility = GONE
            }
            return
        }
        if (isMenuPanelInHideAnim && menuPanelHideAnimator.isRunning) {
            menuPanelHideAnimator.cancel()
        }
        if (menuPanel.visibility == VISIBLE && isMenuPanelInShowAnim) {
            return
        }
        isMenuPanelInShowAnim = true
        menuPanel.visibility = VISIBLE
        if (menuPanelShowAnimator.isRunning) {
            menuPanelShowAnimator.cancel()
        }
        menuPanelShowAnimator.start()
    }

    fun hideMenuPanelWithAnimator() {
        // The tip is only hidden here when recommendations are disabled; otherwise it stays as it
        // is.
        if (!biz.isRecommendEnabled()) {
            hideMenuTipView()
        }
        // A running show animation is cancelled first. A hide already in progress is not
        // restarted, and a panel that is not visible has nothing to animate out.
        if (isMenuPanelInShowAnim && menuPanelShowAnimator.isRunning) {
            menuPanelShowAnimator.cancel()
        }
        if (isMenuPanelInHideAnim && menuPanelHideAnimator.isRunning) {
            return
        }
        if (menuPanel.visibility != VISIBLE) {
            return
        }
        if (menuPanelHideAnimator.isRunning) {
            menuPanelHideAnimator.cancel()
        }
        menuPanelHideAnimator.start()
    }

    override fun getVideoView(): VideoSurfaceView = vsvItem

    /**
     * The visibility changes are posted through a view, so they run on the UI thread. The loading
     * and tip overlays appear only when auto-play is on. If the recommendation list is still
     * empty, one refresh is scheduled: any earlier post is removed first so repeated starts leave
     * only one pending refresh, with no delay once channel query data is prepared and 4000 ms
     * otherwise.
     */
    override fun onPlayStart() {
        Log.d("SurfacePlay", "onPlayStart")
        llLoading.post {
            rlEmpty.visibility = GONE
            ivItem.visibility = GONE
            flInfo.visibility = GONE
            if (SettingsDataStore.isMiniPlayerAutoPlayCurrent()) {
                vsvItem.visibility = VISIBLE
                llLoading.visibility = VISIBLE
                flTip.visibility = VISIBLE
            }
            if (biz.recommendList.isNotEmpty()) {
                return@post
            }
            handler.removeCallbacks(refreshRecommendRunnable)
            if (isChannelQueryDataPrepared) {
                biz.logD { "channel query data is prepared,post immediately." }
                handler.postDelayed(refreshRecommendRunnable, 0)
            } else {
                biz.logD { "channel query data is invalidate,post delay 3000." }
                handler.postDelayed(refreshRecommendRunnable, 4000)
            }
        }
    }

    override fun onPlaying() {
        isSurfacePlaying = true
        Log.d("SurfacePlay", "onPlaying")
        // Once frames are playing, the loading indicator is hidden and the video and tip stay
        // shown.
        ivItem.post {
            rlEmpty.visibility = GONE
            ivItem.visibility = GONE
            flInfo.visibility = GONE
            vsvItem.visibility = VISIBLE
            llLoading.visibility = GONE
            flTip.visibility = VISIBLE
        }
    }

    /**
     * The cover comes back, and the info overlay is shown only when no menu item is focused, since
     * a focused item has loaded its own cover. The list is then refreshed on the main thread if it
     * is empty, with any exception printed.
     */
    override fun onPlayInvalid() {
        isSurfacePlaying = false
        Log.d("SurfacePlay", "onPlayInvalid")
        ivItem.post {
            rlEmpty.visibility = VISIBLE
            ivItem.visibility = VISIBLE
            if (currentRecommend == null) {
                flInfo.visibility = VISIBLE
            } else {
                flInfo.visibility = GONE
            }
            vsvItem.visibility = GONE
            llLoading.visibility = GONE
            flTip.visibility = GONE
        }
        HandlerUtil.getInstance().mainPost(Runnable {
            try {
                if (biz.recommendList.isEmpty()) {
                    refreshRecommend()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Replaces the new-version badge with the progress bar starting at 0 percent.
     */
    override fun onStart() {
        flDownload.visibility = VISIBLE
        flNewVersion.visibility = GONE
        pbDownload.show(0)
        tvDownload.text = context.getString(R.string.home_downloading, 0)
    }

    override fun onLoading(current: Long, total: Long) {
        // Integer percent computed in Long arithmetic: current 512 of total 2048 gives 51200 /
        // 2048 = 25; multiplying before dividing keeps the percent from truncating to 0.
        val i = (current * 100 / total).toInt()
        pbDownload.show(i)
        tvDownload.text = context.getString(R.string.home_downloading, i)
    }

    override fun onSuccess(file: File) {
        tvDownload.text = context.getString(R.string.home_downloading, 100)
        // The label is set to 100 on the calling thread, while onSuccessTask runs on a new
        // background thread.
        thread { onSuccessTask(context, file) }
    }

    /**
     * Cancel and error both restore the same UI: the progress frame is hidden and the new-version
     * badge is shown.
     */
    override fun onCancelled() {
        flDownload.visibility = GONE
        flNewVersion.visibility = VISIBLE
    }

    override fun onError(e: Throwable) {
        flDownload.visibility = GONE
        flNewVersion.visibility = VISIBLE
    }

    /**
     * Returning true consumes the move. Overstep 0 is always consumed. Overstep 2 hands direction
     * 2 to topViewFocus, and overstep 1 and 3 close the menu. While the panel animates, every
     * overstep except 0 returns false, and so does any other value.
     */
    override fun onOverstepBorder(containerView: View, viewHolder: Presenter.ViewHolder?, overstep: Int): Boolean {
        return when (overstep) {
            0 -> {
                true
            }
            2 -> {
                if (!isMenuPanelInAnim()) {
                    topViewFocus.viewDirection(2)
                    true
                } else {
                    false
                }
            }
            1 -> {
                if (!isMenuPanelInAnim()) {
                    biz.logD { "onOverstepBorder top -> hideRecommend" }
                    hideRecommend()
                    true
                } else {
                    false
                }
            }
            3 -> {
                if (!isMenuPanelInAnim()) {
                    biz.logD { "onOverstepBorder bottom -> hideRecommend" }
                    hideRecommend()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * True while the menu list has something focusable, which hidden children do not provide.
     */
    fun showRecomend(): Boolean {
        return menuListView.hasFocusable()
    }

    /**
     * Called from the border handler and after a click starts a download: focus is requested for
     * the tile first, then the panel animates out.
     */
    fun hideRecommend() {
        biz.logD { "hideRecommend" }
        requestFocus()
        hideMenuPanelWithAnimator()
    }

    /**
     * 埋点上报 推荐小窗选中
     */
    private fun track(recommendItemBean: RecommendItemBean, currentSelectPositionByData: Int) {
        // Position is whatever index the caller passes, which is the adapter position when an item
        // gains focus.
        TeaTrack.trackNewAppEvent(
            "windowlist_select", mutableMapOf(
                "position" to currentSelectPositionByData,
                "title" to recommendItemBean.title,
                "appName" to recommendItemBean.packageName,
                "playFrom" to biz.getPlayFromDesc(recommendItemBean)
            )
        )
    }

    /**
     * The cover is hidden and the channel id is stored in biz and the adapter at once, so the list
     * highlight follows focus. Opening the stream is debounced: the pending post is removed and
     * reposted 400 ms later, so quickly moving through items opens only the last one.
     */
    private fun startPlay(url: String?) {//开始播放
        rlEmpty.visibility = GONE
        ivItem.visibility = GONE
        flDownload.visibility = GONE
        updateCurrentChannelId(url)
        HandlerUtil.getInstance().handler.removeCallbacks(getPlayRunnable())
        HandlerUtil.getInstance().handler.postDelayed(getPlayRunnable(), 400)
    }

    private fun updateCurrentChannelId(channelId: String?) {
        biz.setCurrentFocusChannelId(channelId)
        homeRecommendAdapter?.setPlayChannelId(channelId)
    }

    /**
     * Gaining focus runs the focus logic. Losing focus cancels a pending play only when the item
     * is not the list's selected position, so a play queued for the selected item survives. The
     * adapter then updates the row, and the last argument is true only when the biz Yh version
     * code is positive.
     */
    override fun onItemFocusChanged(
        containerView: View,
        vh: Presenter.ViewHolder?,
        item: Any,
        position: Int,
        hasFocus: Boolean,
    ) {
        if (item !is RecommendItemBean) return
        if (hasFocus) {
            performItemFocusImpl(item, position)
        } else {
            if (position != menuListView.selectedPosition) {
                HandlerUtil.getInstance()?.handler?.removeCallbacks(getPlayRunnable())
            }
        }
        homeRecommendAdapter?.changeFocus(vh, hasFocus, item, biz.getYhVersionCode() > 0)
    }

    private fun loadCoverImage(url: String) {
        ivItem.load(url, defaultCoverImage, bgCorners)
    }

    /**
     * Each focus resets the 8-second timer that hides the panel, so the panel stays while the user
     * is moving through it. The previous focus is kept to detect a repeat. Type 3 items keep the
     * current cover. Types 1 and 2 report tracking only for a new item and start play only when
     * the source is playable, the binder is available, and the item changed or play was never
     * started.
     */
    private fun performItemFocusImpl(item: RecommendItemBean, position: Int) {
        if (Logger.isLoggable(3)) {
            XLog.log(3, "MiniPlayer: $item")
        }
        HandlerUtil.getInstance()?.handler?.removeCallbacks(getDismissRcommendRunnable())
        HandlerUtil.getInstance()?.handler?.postDelayed(getDismissRcommendRunnable(), 8000)
        val lastFocus = currentRecommend
        currentRecommend = item

        if (item.type != 3) {
            ivItem.load(item.cover, defaultCoverImage, bgCorners)
        }
        if (item.type == 1) {
            if (hasNewVersion) {
                flNewVersion.visibility = VISIBLE
            } else {
                flNewVersion.visibility = GONE
            }
            val isSameAsLast = lastFocus == item
            if (!isSameAsLast) {
                track(item, position)
            }

            val binderAvailable = SurfacePlayManager.isBinderAvailable()
            biz.logD { "chanel: ${item.channelId} $binderAvailable $prvBinderAvailable $isSameAsLast" }

            // Example with a playable source and an available binder: focusing A starts play,
            // focusing A again does nothing, and focusing B starts B. Without a binder the cover
            // and info are shown and nothing is played.
            if (item.isPlayableSource && binderAvailable && (!isSameAsLast || !prvBinderAvailable)) {
                biz.logD { "chanel: start play" }
                prvBinderAvailable = true
                flInfo.visibility = GONE
                startPlay(item.channelId)
            } else if (binderAvailable && item.isPlayableSource) {
                biz.logD { "chanel: do nothing." }
            } else {
                biz.logD { "chanel: binder unavailable,set view visible." }
                rlEmpty.visibility = VISIBLE
                ivItem.visibility = VISIBLE
                flInfo.visibility = VISIBLE
            }
        } else if (item.type == 2) {
            flInfo.visibility = GONE
            flNewVersion.visibility = GONE
            val isSameAsLast = lastFocus == item
            if (!isSameAsLast) {
                track(item, position)
            }
            val binderAvailable = SurfacePlayManager.isBinderAvailable()
            biz.logD { "server: playSourceUrl=${item.playSourceUrl} $binderAvailable $prvBinderAvailable $isSameAsLast" }
            // Same decision as for type 1, but the play id comes from playSourceUrl instead of
            // channelId.
            if (item.isPlayableSource && binderAvailable && (!isSameAsLast || !prvBinderAvailable)) {
                prvBinderAvailable = true
                startPlay(item.playSourceUrl)
                biz.logD { "server: start play source = ${item.playSourceUrl}" }
            } else if (binderAvailable && item.isPlayableSource) {
                biz.logD { "server: do nothing." }
            } else {
                biz.logD { "server: !binderAvailable || !item.isPlayableSource set view visible." }
                // When a type 2 item cannot play, the stored channel id is reset, the player is
                // paused and the cover is shown.
                updateCurrentChannelId("")
                SurfacePlayProxy.onPause()
                rlEmpty.visibility = VISIBLE
                ivItem.visibility = VISIBLE
            }
        }
    }

    private fun getDismissRcommendRunnable(): Runnable {
        if (dismissRecommendRunnable == null) {
            dismissRecommendRunnable = Runnable {
                hideMenuPanelWithAnimator()
            }
        }
        return dismissRecommendRunnable!!
    }

    /**
     * The runnable reads currentRecommend when it runs, not when it was posted, so the item
     * focused last decides. It shows the start-of-play UI. It opens biz's current focus channel
     * only if the manager is on a different channel or nothing is playing, so a running stream on
     * the same channel is not reopened. Exceptions end in a toast.
     */
    private fun getPlayRunnable(): Runnable {
        if (playRunnable == null) {
            playRunnable = Runnable {
                val playSourceUrl = currentRecommend?.playSourceUrl
                if (!playSourceUrl.isNullOrEmpty()) {
                    try {
                        onPlayStart()
                        biz.logD { "SurfacePlayProxy.getChannelPlayId() = ${SurfacePlayManager.getPlayChanelId()}\n biz.currentFocusChannelId=${biz.getCurrentFocusChannelId()} isSurfacePlaying=$isSurfacePlaying" }
                        if (SurfacePlayManager.getPlayChanelId() != biz.getCurrentFocusChannelId() || isSurfacePlaying.not()) {
                            biz.logD { "play runnable --> ${biz}.currentFocusChannelId" }
                            SurfacePlayManager.openChannel(biz.getCurrentFocusChannelId())
                        }
                    } catch (e: Exception) {
                        e.localizedMessage
                        context.toast("播放失败")
                    }
                }
            }
        }
        return playRunnable!!
    }

    /**
     * The cached animator is reused while its target is the given view. When the tip view has
     * changed, the old animator is cancelled and a new one is built: 200 ms, sliding in from a
     * scaled 44 px offset while fading in. The flag is cleared on both end and cancel so it cannot
     * stay set.
     */
    private fun requireMenuTipAnimator(target: View): Animator {
        var animator = menuTipShowAnimator
        if (animator == null || animator.target != target) {
            animator?.apply { if (isRunning) cancel() }
            animator = ObjectAnimator.ofPropertyValuesHolder(
                mMenuTipView,
                PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_X,
                    ScaleCalculator.getInstance().scaleWidth(44).toFloat(),
                    0f
                ),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
            ).apply {
                duration = 200
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        isMenuTipInShowAnim = false
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                        isMenuTipInShowAnim = false
                    }
                })
            }
            menuTipShowAnimator = animator
        }

        return animator
    }

    fun setLinearRightTip(rightTip: View) {
        this.mMenuTipView = rightTip
    }

    /**
     * Cancels a running tip animation before hiding, so the animation cannot keep drawing the
     * hidden view.
     */
    private fun hideMenuTipView() {
        menuTipShowAnimator?.let {
            if (it.isRunning) it.cancel()
        }
        mMenuTipView?.visibility = GONE
    }

    /**
     * With the menu disabled the tip is hidden. A tip that is already visible returns early, so
     * the animation plays only when the tip goes from hidden to visible.
     */
    internal fun showMenuTipView() {
        mMenuTipView?.let { view ->
            if (!biz.isMenuShowEnabled()) {
                view.visibility = GONE
            } else {
                if (view.visibility == VISIBLE) return
                view.visibility = VISIBLE
                val animator = requireMenuTipAnimator(view)
                if (animator.isRunning) return
                animator.start()
                isMenuTipInShowAnim = true
            }
        }
    }

    /**
     * Sets the clicked item as focused, then acts on its type; other types and
     * non-RecommendItemBean items are ignored, and any exception is printed. For type 1, missing
     * appData returns at once. A missing or uninstalled package starts a download of the promoted
     * app and closes the menu; an installed one opens the item's channel in that app, showing the
     * start-of-play UI first when auto-play is on.
     */
    override fun onItemClicked(
        containerView: View,
        position: Int,
        vh: Presenter.ViewHolder?,
        item: Any?,
    ) {
        try {
            if (item !is RecommendItemBean) return
            currentRecommend = item
            val text = biz.getPlayFromDesc(item)
            when (item.type) {
                1 -> {//频道
                    val channelPkg = biz.appData ?: return
                    if (channelPkg.pkg.isNullOrEmpty() || InstallManager.isAppInstalled(
                            context, channelPkg.pkg
                        ).not()
                    ) {
                        topViewFocus.startDownloadRecommend(channelPkg, text)
                        hideRecommend()
                    } else {
                        channelPkg.pkg?.let {
                            if (SettingsDataStore.isMiniPlayerAutoPlayCurrent()) {
                                onPlayStart()
                            }
                            PluginManager.openLiveByCid(it, item.channelId, "小窗列表")
                        }
                    }
                }
                2 -> {
                    // For type 2 an AppData is built from the item's fields in constructor order,
                    // and that app's download is started before the menu closes.
                    val downLoad = AppData(
                        item.icon,
                        item.cover,
                        item.title,
                        "",
                        item.packageName,
                        item.downloadUrl,
                        item.md5,
                        item.apkSize,
                        1,
                        item.link,
                        item.cover,
                        item.cover
                    )
                    topViewFocus.startDownloadRecommend(downLoad, text)
                    hideRecommend()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The key code is turned into a digit, for example KEYCODE_7 minus KEYCODE_0 gives 7. Digits
     * are ignored unless recommendations are enabled and the promotion has a package. The last
     * played package must be unknown or support numeric switching. An uninstalled app starts a
     * download instead, and an uninitialised surface proxy ignores the key.
     */
    fun changeChannelByNum(keyCode: Int) {
        if (!biz.isRecommendEnabled()) {
            return
        }
        biz.appData?.let {
            val lastPlayPackage = currentRecommend?.packageName
            if (it.pkg.isNullOrEmpty()) {
                return
            }
            if (lastPlayPackage.isNullOrEmpty() || MiniPlayerBiz.isNumChannelSwitchSupported(
                    lastPlayPackage
                )
            ) {
                if (!InstallManager.isAppInstalled(context, it.pkg)) {
                    topViewFocus.startDownloadRecommend(it, "数字键换台")
                    return
                }
                if (!SurfacePlayProxy.isInited()) {
                    return
                }
                changeChannelTo(keyCode - KeyEvent.KEYCODE_0)
            }
        }
    }

    /**
     * The label holds at most four digits, since 9999 as text has length 4. A full label or a new
     * entry restarts it with the digit; otherwise the digit is appended. Example: 1, 2, 3 within
     * 2.5 s gives "123", and a digit after "1234" starts over. Each digit cancels the pending task
     * and schedules a new one, and resets the hide timer, so both fire 2500 ms after the last
     * digit.
     */
    private fun changeChannelTo(channelNum: Int) {
        mTvChangeNum.visibility = VISIBLE
        mTvChangeNum.clearAnimation()
        if (9999.toString().length == mTvChangeNum.text.length || !mIsChangeByNumFlag) {
            mTvChangeNum.text = channelNum.toString()
            mIsChangeByNumFlag = true
        } else {
            mTvChangeNum.text = StringBuilder().apply {
                append(mTvChangeNum.text)
                append(channelNum)
            }
        }
        try {
            mChannelIndexByNum = mTvChangeNum.text.toString().toInt()
        } catch (e: Throwable) {
        }
        mChangeChannelByNumTimerTask?.cancel()
        mChangeChannelByNumTimerTask = ChangeChannelTimerTask()
        mChangeChannelByNumTimer.schedule(mChangeChannelByNumTimerTask, CHANGE_CHANNEL_BY_NUMBER_INTERVAL)
        mHandler.removeCallbacks(hideChangeNumRunnable)
        mHandler.postDelayed(hideChangeNumRunnable, CHANGE_CHANNEL_BY_NUMBER_INTERVAL)
    }

    /**
     * A Timer cancelled on detach would throw on the next schedule, so a new one is created
     * whenever the view is attached again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mChangeChannelByNumTimer.cancel()
        mChangeChannelByNumTimer = Timer()
    }

    /**
     * Cancels the pending task and the timer so no lookup runs after the view is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        mChangeChannelByNumTimerTask?.cancel()
        mChangeChannelByNumTimer.cancel()
    }

    /**
     * A task holds the number that was on the label when the task was created, on the main thread,
     * so run() on the Timer's background thread does not read the TextView.
     */
    inner class ChangeChannelTimerTask : TimerTask() {
        private val numText = mTvChangeNum.text.toString()

        /**
         * Looks the number up, reports the channel name for tracking, and posts one of two
         * runnables to the main handler depending on whether a channel code was found; exceptions
         * are printed.
         */
        override fun run() {
            try {
                val channelData = ChannelDatasMananger.getInstance()
                    .queryDataByNumber(numText.toInt())
                val channelId = channelData?.code ?: ""

                @Suppress("LocalVariableName") val channelName = channelData?.name
                TeaTrack.trackNewAppEvent(
                    "window_numtoggle", mutableMapOf(
                        "channelName" to channelName
                    )
                )
                if (channelId.isNotEmpty()) {
                    mHandler.post(ChangeChannelRun1(this@HomeVideoView, channelId))
                } else {
                    mHandler.post(ChangeChannelRun2(this@HomeVideoView))
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                // This runs in finally, so even a failed lookup clears the flag and the next digit
                // starts a fresh number. It is cleared on the main thread, and only while this is
                // still the latest task, so a digit typed meanwhile keeps building its number.
                mHandler.post { if (mChangeChannelByNumTimerTask === this) mIsChangeByNumFlag = false }
            }
        }
    }
}
