/*
 * Checks or fetches the remote "launcher" plugin, then builds one InvokerUtil over its file and
 * forwards launcher requests to named methods of the plugin's agent class. These requests cover
 * channel checks, the voice check, opening live or on-demand playback, and key events. initPlugin
 * refreshes the plugin file first, and each call wrapper then goes through getPlugin, which
 * creates and configures the invoker on first use and returns the cached one afterwards. Every
 * wrapper catches any Throwable, logs it at warn level and returns null or false, so a plugin
 * failure looks the same as a plain negative answer. The open-style wrappers record an "app_start"
 * analytics event before calling into the plugin.
 */
package com.cytavel.launcher.plugin

import android.content.Context
import android.view.KeyEvent

import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.bigdata.ActionTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.log.Logger
import com.cytavel.tvcore.plugin.InvokerUtil
import com.cytavel.tvcore.plugin.PluginCheckManager
import com.cytavel.tvcore.util.TimeUtil

object PluginManager {
    private const val MODULE_PLUGIN = "launcher"
    private const val CLASS_NAME = "com.cytavel.launcher.PluginAgent"

    private const val METHOD_NAME_START_UP = "startUp"
    private const val METHOD_NAME_INIT_PARAMS = "initParams"
    private const val METHOD_NAME_CHECK_IQI = "checkIqi"
    private const val METHOD_NAME_CHECK_TX = "checkTx"
    private const val METHOD_NAME_CHECK_YK = "checkYk"
    private const val METHOD_NAME_ADD_PARAM = "addParam"
    private const val METHOD_NAME_CHECK_VOICE = "checkVoice"
    private const val METHOD_NAME_GET_PROMOTE_CHANNELS = "getPromoteChannels"
    private const val METHOD_NAME_OPEN_LIVE = "openLive"
    private const val METHOD_NAME_OPEN_LIVE_BY_CNE = "openLiveByCne"
    private const val METHOD_NAME_OPEN_LIVE_BY_CID = "openLiveByCid"
    private const val METHOD_NAME_OPEN_LIVE_BY_CNO = "openLiveByCno"
    private const val METHOD_NAME_OPEN_LIVE_BY_SWITCH = "openLiveBySwitch"
    private const val METHOD_NAME_OPEN_VOD = "openVod"
    private const val METHOD_NAME_ON_KEY = "onKey"


    private const val KEY_FIRST_CHANNEL = "firstChannel"

    /**
     * Stays null until getPlugin finishes every startup call in its apply block, so an exception
     * there leaves it null and the next call retries the whole setup.
     */
    private var invokerUtil: InvokerUtil? = null

    suspend fun initPlugin(pluginUrl: String?) {
        val context = App.instance
        try {
            // The lambda supplies the remote plugin config when a request url is known
            PluginCheckManager.checkPlugin(context, pluginUrl, MODULE_PLUGIN, TimeUtil.getNowTime() / 1000) {
                PluginCheckManager.requestUrl?.run {
                    AppNetwork.getPluginConfig(this)
                }
            }
        } catch (t: Throwable) {
            logWarn("initPlugin", t)
            // A failed check skips loading here; later wrapper calls still reach getPlugin and
            // load whatever file getDestFile returns.
            return
        }

        try {
            // Once an invoker is cached, a freshly checked plugin file is not reloaded in this
            // process; the method only logs and returns.
            if (null != invokerUtil) {
                logInfo("bingo")
                return
            }
            getPlugin(context)
        } catch (t: Throwable) {
            logWarn("initPlugin", t)
        }
    }

    // Loads the plugin agent once and caches it
    @Synchronized
    private fun getPlugin(context: App = App.instance): InvokerUtil {
        // The method is synchronized on the object, so concurrent first calls build a single
        // invoker.
        if (null != invokerUtil) {
            return invokerUtil!!
        }

        val pluginFile = PluginCheckManager.getDestFile(context, MODULE_PLUGIN)

        // This local shadows the field, which is assigned only after the whole apply block has
        // run.
        val invokerUtil = InvokerUtil(context, CLASS_NAME, pluginFile).apply {
            // startUp and initParams run before any other agent call, because no other caller can
            // obtain the invoker until this block returns.
            invokeStaticM(METHOD_NAME_START_UP, context, false)
            invokeStaticM(METHOD_NAME_INIT_PARAMS, HttpHeader.getCommonHeaders())

            // The cached first channel is forwarded only when present; with no cached value the
            // agent never receives this parameter.
            HomeCacheManager.getString("first_channel", null)?.let {
                invokeStaticM(METHOD_NAME_ADD_PARAM, KEY_FIRST_CHANNEL, it)
            }

            @Suppress("UNCHECKED_CAST")
            val promoteChannels: Map<String, Any>? = invokeStaticM(METHOD_NAME_GET_PROMOTE_CHANNELS) as? Map<String, Any>
            if (!promoteChannels.isNullOrEmpty()) {
                ActionTrack.trackLaunch(promoteChannels)
            }

        }

        this.invokerUtil = invokerUtil
        return invokerUtil
    }

    /**
     * Returns null both on failure and when the agent returns something other than a Boolean, so
     * null means "unknown".
     */
    fun checkIqiChannel(): Boolean? = try {
        getPlugin()
            .invokeStaticM(METHOD_NAME_CHECK_IQI) as? Boolean
    } catch (t: Throwable) {
        logWarn("checkIqiChannel", t)
        null
    }

    fun checkTxChannel(): Boolean? = try {
        getPlugin()
            .invokeStaticM(METHOD_NAME_CHECK_TX) as? Boolean
    } catch (t: Throwable) {
        logWarn("checkTxChannel", t)
        null
    }

    fun checkYkChannel(): Boolean? = try {
        getPlugin()
            .invokeStaticM(METHOD_NAME_CHECK_YK) as? Boolean
    } catch (t: Throwable) {
        logWarn("checkYkChannel", t)
        null
    }

    fun checkVoice(sn: String): Boolean? = try {
        getPlugin().invokeStaticM(METHOD_NAME_CHECK_VOICE, sn) as? Boolean
    } catch (t: Throwable) {
        logWarn("checkVoice", t)
        null
    }

    fun openLive(pkgName: String, from: String = ""): Boolean = try {
        // The event is recorded before the plugin call, so it is logged even when opening then
        // fails; if tracking itself throws, the open is skipped and false is returned.
        TeaTrack.trackNewAppEvent("app_start",
            mutableMapOf(
                "from" to from,
                "appName" to pkgName
            )
        )
        // A null or non-Boolean result from the agent becomes false.
        getPlugin().invokeStaticM(METHOD_NAME_OPEN_LIVE, pkgName) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("openLive", t)
        false
    }

    fun openLiveByCne(pkgName: String, cne: String, from: String = ""): Boolean = try {
        TeaTrack.trackNewAppEvent("app_start",
            mutableMapOf(
                "from" to from,
                "appName" to pkgName
            )
        )
        getPlugin().invokeStaticM(METHOD_NAME_OPEN_LIVE_BY_CNE, pkgName, cne) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("openLiveByCne", t)
        false
    }

    fun openLiveByCid(pkgName: String, cid: String, from: String = ""): Boolean = try {
        TeaTrack.trackNewAppEvent("app_start",
            mutableMapOf(
                "from" to from,
                "appName" to pkgName
            )
        )
        getPlugin().invokeStaticM(METHOD_NAME_OPEN_LIVE_BY_CID, pkgName, cid) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("openLiveByCid", t)
        false
    }

    fun openLiveByCno(pkgName: String, cno: String, from: String = ""): Boolean = try {
        TeaTrack.trackNewAppEvent("app_start",
            mutableMapOf(
                "from" to from,
                "appName" to pkgName
            )
        )
        getPlugin().invokeStaticM(METHOD_NAME_OPEN_LIVE_BY_CNO, pkgName, cno) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("openLiveByCno", t)
        false
    }

    /**
     * The channel number is passed to the agent as an Int, unlike the String identifiers of the
     * other open variants.
     */
    fun openLiveBySwitch(pkgName: String, cnum: Int, from: String = ""): Boolean = try {
        TeaTrack.trackNewAppEvent("app_start",
            mutableMapOf(
                "from" to from,
                "appName" to pkgName
            )
        )
        getPlugin().invokeStaticM(METHOD_NAME_OPEN_LIVE_BY_SWITCH, pkgName, cnum) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("openLiveBySwitch", t)
        false
    }

    fun openVod(pkgName: String, param: String, from: String = ""): Boolean = try {
        TeaTrack.trackNewAppEvent("app_start",
            mutableMapOf(
                "from" to from,
                "appName" to pkgName
            )
        )
        getPlugin().invokeStaticM(METHOD_NAME_OPEN_VOD, pkgName, param) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("openVod", t)
        false
    }

    /**
     * The first key event can trigger the full plugin load if nothing has called getPlugin yet.
     */
    fun onKey(keyCode: Int, event: KeyEvent): Boolean = try {
        getPlugin().invokeStaticM(METHOD_NAME_ON_KEY, keyCode, event) as? Boolean ?: false
    } catch (t: Throwable) {
        logWarn("onKey", t)
        false
    }

    /**
     * Reads the version from PluginCheckManager without loading or touching the cached invoker.
     */
    fun getPluginVerCode(context: Context): Int = PluginCheckManager.getNowUsingVersionCode(context, MODULE_PLUGIN)

    private fun logInfo(msg: String) {
        // Level 4 matches android.util.Log.INFO, so the message is built only when info logging is
        // enabled.
        if (Logger.isLoggable(4)) {
            XLog.log(4, "PluginManager: $msg")
        }
    }

    private fun logWarn(msg: String, t: Throwable) {
        // Level 5 matches android.util.Log.WARN; the throwable is attached so the stack trace is
        // logged.
        if (Logger.isLoggable(5)) {
            XLog.log(5, "PluginManager: $msg", t)
        }
    }
}
