/*
 * Application entry point for the launcher. attachBaseContext sets the singleton and logging,
 * starts MMKV (loading native libraries through ReLinker when the installer did not unpack them)
 * and migrates the home cache. onCreate then installs crash handling, network, download, time and
 * UI helpers. Channel resolution and analytics setup run together on a separate thread, in that
 * order, so analytics receives the resolved channel. The companion holds process-wide state: the
 * market channel and its ready flag, the settings and network app names read from a channel config
 * file, and the currently resumed activity.
 */
package com.cytavel.launcher

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDex
import com.elvishew.xlog.XLog
import com.getkeepsafe.relinker.ReLinker
import com.getkeepsafe.relinker.ReLinkerInstance
import com.cytavel.DI
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.biz.ChannelBiz
import com.cytavel.launcher.global.router.startGeneralWifiSettings
import com.cytavel.launcher.boot.TimeSyncReceiver
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.DomainUrlConfig
import com.cytavel.launcher.notice.DownloadViewManager
import com.cytavel.launcher.notice.NoticeViewManager
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.lib.core.app.AppManager
import com.cytavel.lib.core.app.ApplicationManager
import com.cytavel.log.Logger
import com.cytavel.system.wifi.WifiApiCompat
import com.cytavel.system.wifi.WifiManagerDelegate
import com.cytavel.tvcore.exception.CrashHandler
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.initTvCore
import com.cytavel.tvcore.network.HttpsURLConnectionFactory
import com.cytavel.tvcore.network.OkHttpDns
import com.cytavel.tvcore.util.TimeUtil
import com.velnera.appengine.download.DownloadManager
import com.velnera.uicompat.UICompatManager
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.uyumao.sdk.UYMManager
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

class App : Application() {

    companion object {
        const val ROM_CONFIG_FILE = "launcher.txt"
        lateinit var instance: App
            private set
        const val isBlockProxy = true
        var isChannelInited: Boolean = false // 渠道号是否初始化完成
            private set
        var appAttachTime: Long = 0L
        var appOnCreateTime: Long = 0L
        var bootAppLaunched: Boolean = false

        /**
         * Starts as "default" and changes only when initMarketChannel finds a channel in the cache
         * or a config file, or when updateChannel or refreshMarketChannel set one.
         */
        var marketChannel: String = "default"
            private set

        private const val isReleaseVariant = true
        const val isLogAll = false

        const val isDebugVariant: Boolean = false

        /**
         * Filled only from the "network" and "settings" keys of a channel config file in
         * initMarketChannel, and stored in the home cache when not blank.
         */
        var networkApp: String? = null
            private set
        var settingsApp: String? = null
            private set
        /**
         * Set when an activity resumes and cleared when any activity pauses, so it is null while
         * the app is in the background and briefly while switching between activities.
         */
        var topActivity: Activity? = null
            internal set

        var firstBootTime: Long = -1

        // Java-style getters of the properties above, for the callers that use them
        @JvmName("requireInstance") fun getInstance(): App = instance
        @JvmName("marketChannelOf") fun getMarketChannel(): String = marketChannel
        @JvmName("channelInited") fun isChannelInited(): Boolean = isChannelInited
        @JvmName("topActivityOf") fun getTopActivity(): Activity? = topActivity
    }

    /**
     * Starts from the build config value and is replaced in onCreate by the stored setting;
     * changeThemeMode keeps the field and the stored setting in step.
     */
    private var isSimpleTheme: Boolean = BuildConfig.SIMPLE_VER_CONFIG

    /**
     * Marks the channel ready, finishes every activity on the tracked stack and relaunches this
     * package's launch activity. FLAG_ACTIVITY_NEW_TASK is required because the start comes from
     * the Application context rather than an activity. The channel is kept in memory only;
     * refreshMarketChannel is the method that writes it to the cache.
     */
    fun updateChannel(channel: String) {
        marketChannel = channel
        isChannelInited = true
        AppManager.activityStack.finishAll()
        val intent = packageManager.getLaunchIntentForPackage(packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        appAttachTime = System.currentTimeMillis()

        // MultiDex.install runs first so that classes in secondary dex files can be loaded before
        // any of the setup below uses them.
        MultiDex.install(this)

        // instance is assigned here, before onCreate, so the initialisers below, and anything they
        // call, can already reach App.instance.
        instance = this
        Logger.init(this, isDebugVariant)

        try {
            // loader is non-null only when checkToInstallLibraries reports a missing library.
            // takeIf { !it } turns true into null, so MMKV gets a ReLinker-backed LibLoader only
            // when the installer did not unpack every .so.
            val loader = ReLinker
                .log(ReLinker.Logger {
                    if (Logger.isLoggable(Log.DEBUG)) {
                        XLog.log(Log.DEBUG, "Installer: $it")
                    }
                })
                .checkToInstallLibraries(this)
                .takeIf { !it }
                ?.let { object : MMKV.LibLoader {
                    override fun loadLibrary(libName: String) {
                        ReLinker.loadLibrary(this@App, libName)
                    }
                } }
            MMKV.initialize(this, loader)
        } catch (e: Throwable) {
            // Any failure in the library check or in MMKV setup is logged at WARN and swallowed,
            // so startup continues.
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "Installer: $Unit", e)
            }
        }

        HomeCacheManager.initFromOldSp(this)
    }

    override fun onCreate() {
        super.onCreate()
        appOnCreateTime = System.currentTimeMillis()

        // Reads the persisted theme mode, overriding the build default assigned at construction.
        isSimpleTheme = SettingsDataStore.isSimpleVer()

        CrashHandler.install(this, true)

        WifiApiCompat.init(this)
        // Channel lookup may block on USB or disk reads, so it runs off the main thread. initUmeng
        // follows on the same thread so it receives the resolved channel. The rest of onCreate
        // does not wait, so isChannelInited can still be false while it runs.
        thread {
            initMarketChannel()
            initUmeng(marketChannel)
        }

        NoticeViewManager.init(this)
        DownloadViewManager.init(this)

        OkHttpDns.getInstance(this)
            .init("YOUR_HTTPDNS_ACCOUNT_ID", DomainUrlConfig.availableDomains)

        //向DownloadManager注入定制的HttpUrlConnection
        DownloadManager.setRequestFactory(HttpsURLConnectionFactory(this))

        initTime()

        // The DI object routes the core library's Wi-Fi settings request to the launcher's own
        // router, always passing true as the first flag.
        initTvCore(this, object : DI {
            override fun startGeneralWifiSettings(context: Context, toastIfFail: Boolean) {
                context.startGeneralWifiSettings(true, toastIfFail)
            }
        })
        registerLifeCycleCallback()
        UICompatManager.init(this).useAutoScale()
        // 通知app已经初始化好了
        TimeSyncReceiver.sendAppStarted(this)

        //上报wifi连接状态
        WifiManagerDelegate.setConnectStatusCallback {
            // Each Wi-Fi connection status change becomes one wifi_connect event carrying the
            // status value.
            TeaTrack.trackNewAppEvent(
                "wifi_connect",
                mutableMapOf("status" to it)
            )
        }
    }

    /**
     * The home cache wins: config files are read only when the cache holds no channel and the
     * build enables built-in config. Example: with an empty cache and a USB file whose channel is
     * "abc", marketChannel becomes "abc", the cache "channel" key becomes "abc" and the channel is
     * saved to disk. With a cache holding "xyz", the files are skipped and marketChannel is set to
     * "xyz". isChannelInited is set at the end even if a file read threw.
     */
    fun initMarketChannel() {
        var channelRet = HomeCacheManager.getString("channel", null)// 渠道号以此为准
        val dbOrSpNeverInit = channelRet.isNullOrBlank()// 数据库或者sp缓存中的渠道号为空
        if (BuildConfig.BUILTIN_CONFIG && dbOrSpNeverInit) {
            // runBlocking holds the calling thread until the reads finish; onCreate calls this
            // method from a background thread.
            runBlocking {
                try {
                    var needSaveFile = false
                    var config: JSONObject? = null
                    // 步骤一：从U盘读取配置
                    if (!BuildConfig.USB_CHANNEL_CONFIG) {
                        Log.i("UsbChannel", "尝试从USB中读取配置文件 -未开启属性")
                    } else {
                        Log.i("UsbChannel", "尝试从USB中读取配置文件")
                        config = ChannelBiz.loadChannelUsb(this@App)
                        // Only a USB-sourced config is persisted; a config read back from disk
                        // needs no saving.
                        needSaveFile = config != null
                    }
                    // 步骤二：从System中读取
                    if (config == null) {
                        Log.i("UsbChannel", "尝试System中读取")
                        config = ChannelBiz.loadChannelDisk()
                    }
                    if (config != null) {
                        Log.i("UsbChannel", "从文件中加载配置信息")
                        // optString yields an empty string for a missing key, which the blank
                        // checks below treat as absent.
                        channelRet = config.optString("channel")
                        settingsApp = config.optString("settings")
                        networkApp = config.optString("network")
                        // 保存U盘中配置的渠道
                        if (needSaveFile && !channelRet.isNullOrBlank()) {
                            saveChannel(channelRet!!)
                        } else {
                            Log.i("UsbChannel", "不用保存")
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        if (channelRet.isNullOrBlank()) {// 没有找到渠道号，把当前默认渠道号写入
            HomeCacheManager.putString("channel", marketChannel)
        } else {
            marketChannel = channelRet!!// 把渠道给对齐
            // The cache is written only when it was empty, so an existing cached channel is never
            // rewritten here.
            if (dbOrSpNeverInit) HomeCacheManager.putString("channel", channelRet)
        }
        if (!settingsApp.isNullOrBlank()) {
            HomeCacheManager.putString("settingapp", settingsApp)
        }
        if (!networkApp.isNullOrBlank()) {
            HomeCacheManager.putString("networkapp", networkApp)
        }

        isChannelInited = true
    }

    private fun saveChannel(channelRet: String) {
        // Dispatchers.Unconfined starts the save immediately on the calling thread, up to its
        // first suspension, and the caller does not wait for it to finish.
        GlobalScope.launch(Dispatchers.Unconfined) {
            ChannelBiz.saveChannelDisk(channelRet)
        }
    }

    //刷新渠道
    fun refreshMarketChannel(channel: String) {
        // Persists the channel with channel_flag set to true and updates memory. Unlike
        // updateChannel, it does not restart any activity or touch isChannelInited.
        HomeCacheManager.edit {
            putString("channel", channel)
            putBoolean("channel_flag", true)
        }
        marketChannel = channel
    }

    /**
     * Called with the channel resolved by initMarketChannel; the device type is declared as a box
     * and the push secret is left null.
     */
    private fun initUmeng(channel: String?) {
        //普通统计
        UMConfigure.init(
            this,
            "YOUR_UMENG_APPKEY",
            channel,
            UMConfigure.DEVICE_TYPE_BOX,
            null//Push推送业务的secret
        )

        //各业务日志功能开关
        UYMManager.enableYm1(this, true)
        UYMManager.enableYm2(this, true)
        UYMManager.enableYm3(this, true)
        UYMManager.enableYm4(this, true)
        UYMManager.enableYm5(this, true)
        UYMManager.enableYm6(this, true)

        //自动统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    /**
     * Every TimeUtil reading is the system clock plus the diff_time offset, which is looked up
     * from the cache on each call and is 0 when absent. For example, a diff_time of 5000 makes the
     * reported time 5 s ahead of the device clock.
     */
    private fun initTime() {
        TimeUtil.initCallback(object : TimeUtil.TimeCallback {
            override fun getNowTime(): Long {
                return System.currentTimeMillis() +
                        HomeCacheManager.getLong("diff_time", 0L)
            }
        })
    }

    /**
     * App-wide foreground and background changes are forwarded to NoticeViewManager; the activity
     * callbacks only track topActivity.
     */
    private fun registerLifeCycleCallback() {
        // 通知栏
        AppManager.registerAppStateChangedListener(object :
            ApplicationManager.OnAppStateChangedListener {
            override fun onAppBecameForeground() {
                NoticeViewManager.onForeground()
            }

            override fun onAppBecameBackground() {
                NoticeViewManager.onBackground()
            }
        })

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                topActivity = null
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
                topActivity = activity
            }
        })
    }

    fun isSimpleTheme(): Boolean {
        return isSimpleTheme
    }

    /**
     * Does nothing when the requested mode equals the current one, unless forceChange is set.
     * Otherwise it stores the mode, updates the field and restarts the app.
     */
    fun changeThemeMode(isSampleVer: Boolean, forceChange: Boolean = false, toast: Boolean = false) {
        if (!forceChange && isSampleVer == isSimpleTheme) {
            return
        }
        if (toast) {
            this.toast("正在切换模式，请稍后...")
        }
        SettingsDataStore.setSimpleVer(isSampleVer)
        isSimpleTheme = isSampleVer
        AppManager.restartApp()
    }

    fun appReStart(toast: Boolean = false) {
        if (toast) this.toast("正在重启桌面，请稍后...")
        AppManager.restartApp()
    }
}

/**
 * True when the installer unpacked every native library the APK has for this device's ABI, so
 * the libraries load without ReLinker.
 */
private fun ReLinkerInstance.checkToInstallLibraries(context: Context): Boolean {
    // Returns false, which sends MMKV through ReLinker, when no ABI or native library directory is
    // known. Only APK entries under lib/<primary ABI>/ ending in .so are checked, by file name,
    // against nativeLibraryDir. An APK with no such entries yields true, because all over an empty
    // sequence is true.
    val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: return false
    val libDir = context.applicationInfo.nativeLibraryDir ?: return false
    return ZipFile(context.applicationInfo.sourceDir).use { apk ->
        apk.entries().asSequence()
            .filter { it.name.startsWith("lib/$abi/") && it.name.endsWith(".so") }
            .all { File(libDir, it.name.substringAfterLast('/')).exists() }
            .also { log("checkToInstallLibraries: $abi -> $it") }
    }
}
