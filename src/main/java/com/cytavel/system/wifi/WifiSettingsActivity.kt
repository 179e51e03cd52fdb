/*
 * Shows a TV Wi-Fi settings screen in which one vertical grid lists a switch row, a section title,
 * and then either the scanned access points or a single status row. WifiManagerDelegate drives the
 * screen through the Callback overrides. Each radio state change or new access-point list rebuilds
 * the item list and hands it to the adapter with a class-based diff. The header model is one
 * mutable instance kept in every list, so toggles and state changes update it in place and may
 * redraw only position 0. Clicking an access point asks the delegate to connect, and the delegate
 * calls back to open the connection screen.
 */
package com.cytavel.system.wifi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.cytavel.base.BaseActivity
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.brv.leanback.RvalViewHolder
import com.cytavel.lib.brv.leanback.rval
import com.cytavel.lib.uistate.LoaderUiState
import com.cytavel.lib.util.updateHeight
import com.cytavel.tvcore.R
import com.cytavel.tvcore.DI
import com.cytavel.tvcore.ext.toast
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * Receives Wi-Fi callbacks from the delegate it creates in onCreate; all row rendering goes
 * through the presenters registered there.
 */
class WifiSettingsActivity : BaseActivity(), WifiManagerDelegate.Callback {

    /**
     * Fixed section heading placed second in every list built here.
     */
    private val sectionTitle = TipTitleRow("网络列表")
    private lateinit var tipContainer: View
    private lateinit var contentContainer: View
    private lateinit var recycler: VerticalGridView
    private lateinit var topCover: View

    /**
     * Last list received from the delegate; handleWifiStateChanged reads it to decide whether an
     * ENABLED state needs only the header redrawn.
     */
    private var accessPoints = emptyList<AccessPoint>()
    /**
     * Two items count as the same when they share a class, so old and new AccessPoints at a slot
     * are matched and then compared with equals to decide whether to rebind.
     */
    private val diffCallback = object : DiffCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem.javaClass == newItem.javaClass

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
    }
    private lateinit var wifiDelegate: WifiManagerDelegate
    /**
     * One shared instance sits at position 0 of every list and is mutated in place rather than
     * replaced.
     */
    private lateinit var titleHeader: TitleHeaderRow
    /**
     * Start time used by toggleWifi to ignore clicks during the first second.
     */
    private var timeMarkOnCreate = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wifi_settings_activity)

        tipContainer = findViewById(R.id.tipContainer)
        contentContainer = findViewById(R.id.contentContainer)
        topCover = findViewById(R.id.topCover)

        recycler = findViewById<VerticalGridView>(R.id.recycler).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // 首项靠近顶部时隐藏顶部遮罩
                    try {
                        val firstItemView = recyclerView.getChildAt(0)
                        // The cover hides when the first adapter item is in view and its top is at
                        // most 40 px above the grid edge, so a top of -30 hides it and -50 shows
                        // it; the visibility checks skip setting an unchanged value.
                        if (recyclerView.getChildAdapterPosition(firstItemView) == 0 && firstItemView.top >= -40) {
                            if (topCover.visibility != View.INVISIBLE) {
                                topCover.visibility = View.INVISIBLE
                            }
                        } else if (topCover.visibility != View.VISIBLE) {
                            topCover.visibility = View.VISIBLE
                        }
                    } catch (e: Throwable) {
                        // Any failure while reading the first child is only logged, so scrolling
                        // goes on.
                        Log.w("Lib", "trySilent: $e", e)
                    }
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
            // The gap between rows is the p_20 dimension scaled through ScaleCalculator.
            setItemSpacing(ScaleCalculator.getInstance().scaleHeight(resources.getDimensionPixelSize(R.dimen.p_20)))
            itemAnimator = null
            // Each row type is matched to its presenter by model class, and a list may mix these
            // five classes.
            rval {
                addClassPresenter(TitleHeaderRow::class.java, titleHeaderPresenter())
                addClassPresenter(TipTitleRow::class.java, textRowPresenter(R.layout.wifi_item_title) { getModel<TipTitleRow>().name })
                addClassPresenter(StateRow::class.java, stateRowPresenter())
                addClassPresenter(LoaderUiState.Loading::class.java, textRowPresenter(R.layout.wifi_item_loading) {
                    getString(R.string.wifi_empty_list_wifi_on)
                })
                addClassPresenter(AccessPoint::class.java, accessPointPresenter())
            }
        }

        // The activity implements the Callback, so the overrides below receive state changes and
        // access-point lists.
        wifiDelegate = WifiManagerDelegate(
                this,
                this,
                this,
                false
        )
        // Built after the delegate because it takes the current enabled flag from it.
        titleHeader = TitleHeaderRow(
                wifiDelegate.isWifiEnabled,
                getString(R.string.wifi_switch)
        )
        timeMarkOnCreate = System.currentTimeMillis()
    }

    /**
     * Rows are scaled to the p_100 height, and binding chooses between a progress state and a
     * signal state.
     */
    private fun accessPointPresenter(): Presenter = RvalPresenter().apply {
        itemViewCreate { parent ->
            val view = layoutInflater.inflate(R.layout.wifi_item_access_point, parent, false)
            view.updateHeight(ScaleCalculator.getInstance().scaleHeight(this@WifiSettingsActivity.resources.getDimensionPixelSize(R.dimen.p_100)))
            view
        }
        itemBind {
            val ap = getModel<AccessPoint>()
            setText(R.id.wifiSsid, ap.getTitle())
            // Busy rows show a spinner instead of the signal icon, and a pending connection shows
            // the preparing text in place of the access point's own summary.
            if (ap.isBusy) {
                if (ap.isBusyByPending) {
                    setTextOrGone(R.id.wifiSummary, this@WifiSettingsActivity.getString(R.string.wifi_connect_preparing))
                } else {
                    setTextOrGone(R.id.wifiSummary, ap.getSummary())
                }
                setVisibleOrNot(R.id.progress, true)
                setVisibleOrNot(R.id.wifiSignal, false)
            } else {
                setVisibleOrNot(R.id.progress, false)
                getViewOrNull<ImageView>(R.id.wifiSignal)?.also {
                    it.isVisible = true
                    val rssi = ap.rssi
                    // An rssi of Int.MAX_VALUE gets the no-signal icon; any other value uses the
                    // level-list drawable, which picks its image from ap.level.
                    if (rssi == Int.MAX_VALUE) {
                        it.setImageResource(R.drawable.ic_wifi_signal_none)
                    } else {
                        it.setImageResource(R.drawable.wifi_signal_level_list)
                        it.setImageLevel(ap.level)
                    }
                }
                setTextOrGone(R.id.wifiSummary, ap.getSummary())
            }
            setVisibleOrNot(R.id.wifiConnected, ap.isConnected)
            getViewOrNull<ImageView>(R.id.wifiNext)?.also {
                // Trailing icon priority: a saved configuration shows the next arrow, otherwise a
                // secured network shows a lock, otherwise a transparent icon.
                if (ap.wifiConfiguration != null) {
                    it.setImageResource(R.drawable.ic_wifi_next)
                } else if (ap.hasSecurity) {
                    it.setImageResource(R.drawable.ic_wifi_lock)
                } else {
                    it.setImageResource(R.drawable.ic_wifi_compat_transparent)
                }
            }
        }
        itemClick {
            // Connecting is left to the delegate, which may call back into startConnectWifiUi.
            wifiDelegate.startConnectWifi(getModel())
        }
    }

    /**
     * The switch row. A click on it turns Wi-Fi on or off.
     */
    private fun titleHeaderPresenter(): Presenter = RvalPresenter().apply {
        itemCreate { RvalViewHolder(it, R.layout.wifi_item_header, false) }
        itemBind {
            val header = getModel<TitleHeaderRow>()
            setText(android.R.id.title, header.title)
            getView<View>(R.id.wifiSwitch).isSelected = header.isWifiOpen
        }
        itemClick(::toggleWifi)
    }

    /**
     * The text lambda runs on each bind with the holder as receiver, so it can read the bound
     * model or return a fixed string.
     */
    private fun textRowPresenter(layout: Int, text: RvalViewHolder.() -> String): Presenter = RvalPresenter().apply {
        itemCreate { RvalViewHolder(it, layout, false) }
        itemBind { setText(android.R.id.text1, text()) }
    }

    /**
     * A message in place of the list; its button shows only when the row names one.
     */
    private fun stateRowPresenter(): Presenter = RvalPresenter().apply {
        itemCreate { RvalViewHolder(it, R.layout.wifi_item_state, false) }
        itemBind {
            val row = getModel<StateRow>()
            setText(android.R.id.message, row.message)
            setTextOrGone(android.R.id.button1, row.btnText)
            // Set on every bind so a recycled view does not keep another row's listener; a null
            // listener clears it.
            getView<View>(android.R.id.button1).setOnClickListener(row.onclick)
        }
    }

    /**
     * Clicks within 1000 ms of onCreate are ignored, so a click at 800 ms does nothing. Only the
     * settled ENABLED and DISABLED states flip the radio, and clicks during enabling or disabling
     * do nothing. On a flip, the delegate, the shared header model and the switch view are all
     * set, so the row matches without a rebind.
     */
    private fun toggleWifi(holder: RvalViewHolder, v: View) {
        if (System.currentTimeMillis() - timeMarkOnCreate < 1000) return
        try {
            // Without CHANGE_WIFI_STATE a toast asks for the permission and nothing changes.
            if (!canChangeWifiState()) {
                toast("请在权限管理中允许修改打开配置")
                return
            }
            val state = wifiDelegate.wifiState
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
                val enabled = wifiDelegate.isWifiEnabled.not()
                wifiDelegate.isWifiEnabled = enabled
                titleHeader.isWifiOpen = enabled
                holder.getView<View>(R.id.wifiSwitch).isSelected = enabled
            }
        } catch (e: SecurityException) {
            // After a toast naming the action that was refused, the user is sent to the system
            // Wi-Fi settings.
            toast("无权限${if (wifiDelegate.isWifiEnabled) "关闭" else "开启"}WI-FI，请通过系统网络设置操作")
            DI.startGeneralWifiSettings(this, true)
        } catch (e: Exception) {
            // Any other failure only shows a generic failure toast.
            toast("操作失败")
        }
    }

    /**
     * Equality by name lets the diff treat an unchanged title as the same content.
     */
    private data class TipTitleRow(val name: String)

    override fun onWifiStateChanged(previous: Int, current: Int) {
        handleWifiStateChanged(current)
    }

    /**
     * Every result starts with the header and the section title. DISABLING, and ENABLED with
     * access points already known, only mark the header; the other cases append a status row and
     * replace the whole list. For example, ENABLED with no access points and no location
     * permission yields the header, the title and a permission message.
     */
    private fun handleWifiStateChanged(state: Int) {
        var resetList: List<Any> = listOf(titleHeader, sectionTitle)
        var refreshHeaderOnly = false
        when (state) {
            WifiManager.WIFI_STATE_DISABLING -> {
                titleHeader.isWifiOpen = false
                refreshHeaderOnly = true
            }
            WifiManager.WIFI_STATE_ENABLING -> {
                resetList += newWifiOpenUiState()
                titleHeader.isWifiOpen = true
            }
            WifiManager.WIFI_STATE_ENABLED -> {
                titleHeader.isWifiOpen = true
                titleHeader.title = getString(R.string.wifi_switch)
                //list添加ap列表后，会收到列表事件
                if (accessPoints.isEmpty()) {
                    resetList += when {
                        hasLocationPermission().not() -> StateRow("请允许获取设备所在位置", null, null)
                        else -> newWifiOpenUiState()
                    }
                } else {
                    refreshHeaderOnly = true  //不更新整个list，之后接受ap更新事件
                }
            }
            else -> {
                resetList += newWifiOffUiState()
                titleHeader.isWifiOpen = false
                titleHeader.title = getString(R.string.wifi_switch)
            }
        }
        // A header-only refresh needs a non-empty adapter; with zero items it falls back to
        // setItems, so the grid gets at least the header and the title.
        if (refreshHeaderOnly && recycler.rval.itemCount != 0) {
            recycler.rval.notifyItemChanged(0)
        } else {
            recycler.rval.setItems(resetList, diffCallback)
        }
    }

    /**
     * Data-class equality includes the listener, and every StateRow built here has no button text
     * and no listener.
     */
    private data class StateRow(val message: String, val btnText: String?, val onclick: View.OnClickListener?)
    private fun newWifiOffUiState() = StateRow(getString(R.string.wifi_empty_list_wifi_off), null, null)
    private fun newWifiOpenUiState(): LoaderUiState.Loading = LoaderUiState.loading(R.string.wifi_empty_list_wifi_on)

    /**
     * When access points are present they follow the two fixed rows. With an empty list the first
     * matching reason is shown: Wi-Fi off, then missing location permission, then location turned
     * off on API 23 and later. If none applies, only the two fixed rows remain.
     */
    override fun onAccessPointsAvailable(accessPoints: List<AccessPoint>) {
        this.accessPoints = accessPoints
        val resetList = mutableListOf<Any>(titleHeader, sectionTitle)
        if (accessPoints.isNotEmpty()) {
            resetList.addAll(accessPoints)
        } else {
            when {
                titleHeader.isWifiOpen.not() -> resetList.add(newWifiOffUiState())
                hasLocationPermission().not() -> resetList.add(StateRow("请允许获取设备所在位置", null, null))
                Build.VERSION.SDK_INT >= 23 && isLocationEnable().not() -> resetList.add(StateRow("请打开设备当前位置", null, null))
            }
        }
        recycler.rval.setItems(resetList, diffCallback)
    }

    override fun onAccessPointsStateChanged(accessPoints: List<AccessPoint>) {
        // Treated as a new list, so every access-point state change rebuilds all rows.
        onAccessPointsAvailable(accessPoints)
    }

    override fun startConnectWifiUi(accessPoint: AccessPoint) {
        startActivityForResult(Intent(this, WifiConnectActivity::class.java), 0)
    }

    private fun canChangeWifiState(): Boolean {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CHANGE_WIFI_STATE
        )
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    private fun hasLocationPermission(): Boolean =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns false without a LocationManager; otherwise it is true only when both the GPS and
     * network providers are enabled, so either one being off counts as location disabled.
     */
    private fun isLocationEnable(): Boolean {
        val locationManager: LocationManager? = applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            return false
        } else {
            // 是否包含网络定位设备
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return gps && network
        }
    }

    override fun onResume() {
        super.onResume()
        tipContainer.isVisible = true
        contentContainer.isVisible = true
    }

    /**
     * While paused both containers are INVISIBLE, which hides them but keeps their layout space;
     * onResume shows them again.
     */
    override fun onPause() {
        super.onPause()
        tipContainer.visibility = View.INVISIBLE
        contentContainer.visibility = View.INVISIBLE
    }

    /**
     * Mutable fields let toggleWifi and handleWifiStateChanged update this same instance.
     */
    private data class TitleHeaderRow(var isWifiOpen: Boolean, var title: String)
}
