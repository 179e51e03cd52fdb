/*
 * Builds the launcher's settings menu as a flat list of SettingItemData rows, shows it in a
 * VerticalGridView through NewSettingAdapter, and routes clicks by each row's funType to other
 * screens or settings helpers. Several rows are added only when HomeStatusPresenter reports their
 * feature as enabled. A click stores the clicked row and its view holder, and onResume reads them
 * back to refresh that row's subtitle after the user returns. The network and screen-sleep
 * subtitles are computed the same way both when the list is built and when it is refreshed.
 */
package com.cytavel.launcher.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.boot.BootAppActivity
import com.cytavel.launcher.data.GlobalData
import com.cytavel.launcher.detect.NetworkDetectActivity
import com.cytavel.launcher.direct.DirectActivity
import com.cytavel.launcher.global.router.startGeneralSettings
import com.cytavel.launcher.global.router.startGeneralWifiSettings
import com.cytavel.launcher.home.HomeStatusPresenter
import com.cytavel.launcher.network.module.SettingItemData
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.us.AboutUsActivity
import com.cytavel.log.Logger
import com.cytavel.system.cleaner.CleanupActivity
import com.cytavel.system.netspeed.NetSpeedActivity
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.util.NetworkUtil

/**
 * 系统设置入口界面
 */
class NewSettingsActivity : CoroutineActivity(), OnItemViewClickedListener {

    /**
     * Row from the most recent click; it stays null until the first click and then keeps the last
     * clicked row, which decides what onResume refreshes.
     */
    private var currentData: SettingItemData? = null
    /**
     * View holder from the most recent click; onResume writes new subtitle text straight into it
     * instead of rebuilding the list.
     */
    private var currentFocusHold: Presenter.ViewHolder? = null
    /**
     * Source of the screen sleep time, read while building the list and again in onResume.
     */
    private var settingDataStore = SettingsDataStore()

    /**
     * Function codes carried in SettingItemData.funType; they only need to be distinct, and each
     * value added to the list must have a matching branch in onItemClicked or the click does
     * nothing beyond tracking.
     */
    companion object {
        //功能
        private const val FUNC_NONE = 0
        private const val FUNC_SYS_SETTING = 1
        private const val FUNC_NET_SETTING = 2
        private const val FUNC_PERSONAL_SETTING = 3
        private const val FUNC_BOOST_APP = 4
        private const val FUNC_SCREENSAVER = 5
        private const val FUNC_APP_DIRECT = 6
        private const val FUNC_CLEAN_DIRECT = 7
        private const val FUNC_NET_CHECK = 8
        private const val FUNC_ABOUT = 9
        private const val FUNC_LANGUAGE_SETTING = 10
        private const val FUNC_HOME_BACKGROUND = 11//首页背景
        private const val FUNC_NET_SPEED_CHECK = 81//网速检测
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_settings)
        initView()
    }

    /**
     * Before any click, currentData is null and nothing happens; only the network and screensaver
     * rows are refreshed here, because the screens they open can change the value they display.
     */
    override fun onResume() {
        super.onResume()
        currentData?.let { data ->
            currentFocusHold?.let {
                // Only SettingViewHolder exposes itemContent, so any other holder type is left as
                // it is.
                if (it is NewSettingAdapter.SettingViewHolder) {
                    when (data.funType) {
                        FUNC_NET_SETTING -> {
                            it.itemContent.text = refreshHomeNetworkStatus()
                        }
                        FUNC_SCREENSAVER -> {
                            // A sleep time of 0 shows the shutdown_screen text; any other value,
                            // for example 5, is formatted into screen_minutes as 5.
                            val xxtext = if (settingDataStore.getSleepTime() == 0) {
                                getString(R.string.shutdown_screen)
                            } else {
                                getString(R.string.screen_minutes, settingDataStore.getSleepTime())
                            }
                            it.itemContent.text = xxtext
                        }
                    }
                }
            }
        }
    }

    /**
     * The order of the add calls is the display order, and the optional rows move the positions of
     * the rows after them; clicks are matched by funType rather than by position, so this is
     * harmless.
     */
    private fun initView() {
        val list = ArrayList<SettingItemData>()
        //标题行
        list.add(SettingItemData(1, getString(R.string.overlay_menu_lset), "", -1))
        //区分行
        val separator = SettingItemData(4, "", "", -1)
        // The same separator instance is added again later in the list, so the adapter holds
        // repeated references to a single object.
        list.add(separator)
        //标题区分行
        list.add(SettingItemData(3, getString(R.string.lset_item1), "", -1))
        //系统设置
        list.add(
            SettingItemData(
                2,
                getString(R.string.lset_item2),
                "",
                R.drawable.ic_system_settings,
                FUNC_SYS_SETTING
            )
        )
        //网络
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_NETWORK)) {
            list.add(
                SettingItemData(
                    2,
                    getString(R.string.lset_item2_5),
                    refreshHomeNetworkStatus(),
                    R.drawable.ic_wifi,
                    FUNC_NET_SETTING
                )
            )
        }

        //个人设置
        list.add(
            SettingItemData(
                2,
                getString(R.string.lset_item3),
                "",
                R.drawable.ic_person_settings,
                FUNC_PERSONAL_SETTING
            )
        )

        //语言设置
        list.add(
            SettingItemData(
                2,
                getString(R.string.lset_item3_1),
                "",
                R.drawable.ic_person_settings,
                FUNC_LANGUAGE_SETTING
            )
        )

        //区分行
        val spacer1 = SettingItemData(5, "", "", -1)
        // spacer1 and spacer2 are added as a pair after each group, reusing the same two instances
        // every time.
        list.add(spacer1)
        val spacer2 = SettingItemData(6, "", "", -1)
        list.add(spacer2)
        list.add(separator)
        //标题区分行
        list.add(SettingItemData(3, getString(R.string.lset_item3_5), "", -1))

        // Startup-app row appears only when the startup feature is enabled; the screensaver,
        // app-shortcut, network-check and speed-check rows below are gated the same way.
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_STARTUP)) {
            list.add(
                SettingItemData(
                    2,
                    getString(R.string.lset_item4),
                    getString(R.string.lset_item4_1),
                    R.drawable.ic_boot,
                    FUNC_BOOST_APP
                )
            )
        }
        //首页背景
        list.add(
            SettingItemData(
                2,
                getString(R.string.lset_item5),
                getString(R.string.lset_item5_1),
                R.drawable.ic_setting_home_bg,
                FUNC_HOME_BACKGROUND
            )
        )
        //息屏时间
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_SCREENSAVER)) {
            // Same subtitle rule as in onResume, so the first display matches what a later refresh
            // would show.
            val xxtext = if (settingDataStore.getSleepTime() == 0) {
                getString(R.string.shutdown_screen)
            } else {
                getString(R.string.screen_minutes, settingDataStore.getSleepTime())
            }
            list.add(
                SettingItemData(
                    2,
                    getString(R.string.lset_item6),
                    xxtext,
                    R.drawable.ic_screen,
                    FUNC_SCREENSAVER
                )
            )
        }
        //应用快捷
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_APP_DIRECT)) {
            list.add(
                SettingItemData(
                    2,
                    getString(R.string.lset_item7),
                    getString(R.string.lset_item7_1),
                    R.drawable.ic_appdirect,
                    FUNC_APP_DIRECT
                )
            )
        }

        //一键清理
        list.add(
            SettingItemData(
                2,
                getString(R.string.lset_item8),
                "",
                R.drawable.ic_cleancache,
                FUNC_CLEAN_DIRECT
            )
        )
        //网络检测
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_NET_CHECK)) {
            list.add(
                SettingItemData(
                    2,
                    getString(R.string.lset_item9),
                    "",
                    R.drawable.ic_testnetwork,
                    FUNC_NET_CHECK
                )
            )
        }

        //网速检测
        if (HomeStatusPresenter.isEnable(HomeStatusPresenter.TYPE_NET_SPEED_CHECK)) {
            list.add(
                SettingItemData(
                    2,
                    getString(R.string.lset_item10),
                    "",
                    R.drawable.ic_testnetspeed,
                    FUNC_NET_SPEED_CHECK
                )
            )
        }


        //区分行
        list.add(spacer1)
        list.add(spacer2)
        list.add(separator)
        // Row of kind 7 is added only here, just before About; the About subtitle joins the market
        // channel, the fixed text "-1.0.53-" and the plugin version code.
        list.add(SettingItemData(7, "", "", -1))


        //关于
        list.add(
            SettingItemData(
                2,
                getString(R.string.lset_item11),
                App.getMarketChannel() + "-1.0.53-" + PluginManager.getPluginVerCode(
                    this
                ),
                R.drawable.ic_aboutus,
                FUNC_ABOUT
            )
        )
        //区分行
        list.add(spacer1)
        list.add(spacer2)
        val adapter =
            NewSettingAdapter()
        // The data and click listener are set on the adapter before it is attached to the grid.
        adapter.setData(list)
        adapter.setOnItemViewClickedListener(this)
        findViewById<VerticalGridView>(R.id.vgSettings).adapter = adapter
    }

    /**
     * Type 0 (wireless) returns the connected SSID, or an empty string when the SSID reads
     * "unknown ssid". Type 1 (wired) returns the fixed label "宽带连接", meaning broadband connection.
     * Every other type returns an empty string.
     */
    private fun refreshHomeNetworkStatus(): String {
        val type = NetworkUtil.getNetworkType(App.getInstance())
        var subtitle = ""
        when (type) {
            //无线网络
            0 -> {
                subtitle =
                    if ("unknown ssid" == NetworkUtil.getConnectWifiSsid(App.getInstance())) {
                        ""
                    } else {
                        // The SSID is read a second time here instead of reusing the value from
                        // the comparison.
                        NetworkUtil.getConnectWifiSsid(App.getInstance())
                    }
            }
            //有线网络
            1 -> {
                subtitle = "宽带连接"
            }
            else -> {
                subtitle = ""
            }
        }
        return subtitle
    }

    /**
     * Every click is tracked with the row title, even one whose funType matches no branch. The
     * cast requires every item to be a SettingItemData and throws for any other object.
     */
    override fun onItemClicked(
        containerView: View,
        position: Int,
        holder: Presenter.ViewHolder,
        item: Any?,
    ) {
        // Saved before dispatching so that onResume can update this row after the opened screen
        // closes.
        currentFocusHold = holder
        val data = item as SettingItemData
        val funType = data.funType
        val title = data.title
        currentData = data
        run {
            TeaTrack.trackNewAppEvent("settings_click", mutableMapOf("switchName" to title))
        }
        when (funType) {
            //系统设置
            FUNC_SYS_SETTING -> {
                startGeneralSettings()
            }

            //网络设置
            FUNC_NET_SETTING -> {
                startGeneralWifiSettings()
            }
            //个人设置
            FUNC_PERSONAL_SETTING -> {
                // Any Throwable from building or starting the intent, such as an unresolvable
                // activity, is caught and ignored, so the click simply has no effect; the launches
                // below follow the same pattern.
                try {
                    val intent = Intent(this, PersonalSettingsActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            FUNC_BOOST_APP -> {
                try {
                    val intent = Intent(this, BootAppActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            //屏幕设置
            FUNC_SCREENSAVER -> {
                try {
                    val intent =
                        Intent(this, ScreentSettingsActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }

            //应用快捷
            FUNC_APP_DIRECT -> {

                try {
                    val intent = Intent(this, DirectActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }

            }
            FUNC_CLEAN_DIRECT -> {//一键清理
                // The lambda tracks the oneclick_clean event; CleanupActivity decides when it
                // runs.
                startActivity(CleanupActivity.newIntent(this) {
                    TeaTrack.onEvent("oneclick_clean")
                })

            }

            //网络检测
            FUNC_NET_CHECK -> {
                try {
                    val intent = Intent(this, NetworkDetectActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            //关于
            FUNC_ABOUT -> {
                try {
                    val intent = Intent(this, AboutUsActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            //语言设置
            FUNC_LANGUAGE_SETTING -> {
                try {
                    val intent =
                        Intent(this, LanguageSettingsActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            //首页背景
            FUNC_HOME_BACKGROUND -> {
                try {
                    val intent = Intent(this, BackgroundSettingActivity::class.java)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            //网速检测
            FUNC_NET_SPEED_CHECK -> {
                // With no connection, a toast is shown and the method returns before the config is
                // read.
                if (!NetworkUtil.isConnected(this)) {
                    val string =
                        resources.getString(R.string.lkj_toast_nonet_tip)
                    this.toast(string)
                    return
                }

                // If the config itself is null, both URLs are null and the check below treats them
                // as missing.
                val downloadUrl = GlobalData.getConfig()?.netSpeedReadUrl
                val uplodUrl = GlobalData.getConfig()?.netSpeedWriteUrl

                // The test screen opens when at least one URL is present; for example, a download
                // URL with an empty upload URL still proceeds, and the empty value is passed on
                // unchanged.
                if (downloadUrl.isNullOrEmpty() && uplodUrl.isNullOrEmpty()) {
                    val string = resources.getString(R.string.lkj_toast_urlnull_tip)
                    this.toast(string)
                    return
                }
                // Level 3 logging is used only when the logger reports that level as enabled.
                if (Logger.isLoggable(3)) {
                    XLog.log(3, "NewSettings: 测速下载地址:$downloadUrl 上传检测地址:$uplodUrl")
                }
                // The callback receives a network state string and tracks it under network_speed.
                startActivity(NetSpeedActivity.newIntent(this, downloadUrl, uplodUrl) { it: String ->
                    TeaTrack.trackNewAppEvent("network_speed",
                        mutableMapOf("networkState" to it))
                })
            }

            else -> {
            }
        }
    }
}
