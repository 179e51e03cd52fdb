/*
 * Wraps the Volcano Engine AppLog SDK for the launcher. initVolcEngine builds an InitConfig with
 * auto-tracking on and the SDK's own log output off. It routes the SDK's logger callbacks into
 * XLog, initializes AppLog, and then sets header attributes (crack flag, market channel, version
 * code and name). Event methods send through AppLog.onEventV3, and trackNewAppEvent first converts
 * its map into a JSONObject. Every SDK call runs inside catchException, which logs failures at
 * warn level and never rethrows.
 */
package com.cytavel.launcher.anyalytics.tea

import android.content.Context
import com.bytedance.applog.AppLog
import com.bytedance.applog.ILogger
import com.bytedance.applog.InitConfig
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.utils.CrackUtil
import com.cytavel.log.Logger
import org.json.JSONObject

/**
 * 集成火山引擎
 */
object TeaTrack {

    private const val TAG = "TeaTrack"

    // Debug-level (3) log with the tag prefix
    private fun debug(message: Any?) {
        if (Logger.isLoggable(3)) {
            val s = message.toString()
            XLog.log(3, if (TAG.isNotBlank()) "$TAG: $s" else s)
        }
    }

    // Warn-level (5) log with the tag prefix
    private fun warn(message: Any?, e: Throwable) {
        if (Logger.isLoggable(5)) {
            val s = message.toString()
            XLog.log(5, if (TAG.isNotBlank()) "$TAG: $s" else s, e)
        }
    }

    /**
     * When no name is given, message defaults to Unit, so the warning text becomes "TeaTrack:
     * kotlin.Unit".
     */
    private inline fun catchException(message: Any? = Unit, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            warn(message, e)
        }
    }

    fun initVolcEngine(context: Context, appId: String, marketChannel: String) {
        catchException {
            val config = InitConfig(appId, marketChannel)
            config.uriConfig = 0
            config.isAutoTrackEnabled = true
            config.isAutoTrackFragmentEnabled = true
            config.isLogEnable = false
            // Callbacks without a throwable go to debug and those with one go to warn; a null s is
            // logged as the text "null".
            config.logger = object : ILogger {
                override fun log(s: String?, e: Throwable?) {
                    if (e == null) {
                        debug("$s")
                    } else {
                        warn("$s", e)
                    }
                }
            }
            //传输过程加密压缩
            AppLog.setEncryptAndCompress(false)
            // AppLog.init runs only after the config is fully set, and the header attributes are
            // applied after init.
            AppLog.init(context, config)
            initPublicAttrs(context)
        }
    }

    fun trackNewAppEvent(event: String, params: Map<String, Any?>) {
        catchException("trackNewAppEvent") {
            val json = JSONObject()
            // Android's JSONObject.put removes the key when the value is null, so null params are
            // left out of the event.
            params.forEach { (k, v) ->
                json.put(k, v)
            }
            // The private onEvent catches its own SDK errors, so only conversion failures, such as
            // JSONObject rejecting a NaN or infinite number, are logged under trackNewAppEvent,
            // and then no event is sent.
            onEvent(event, json)
        }
    }

    fun onEvent(event: String) {
        catchException {
            AppLog.onEventV3(event)
        }
    }

    private fun onEvent(event: String, params: JSONObject) {
        catchException {
            AppLog.onEventV3(event, params)
        }
    }

    private fun initPublicAttrs(context: Context) {
        catchException {
            val launcher = HashMap<String, Any>()
            // The value is "是" when CrackUtil.isCracked returns true and "否" otherwise.
            launcher[PUB_KEY_CRACK] = if (CrackUtil.isCracked(context)) "是" else "否"
            //Launcher 分发渠道
            launcher[PUB_KEY_APP_CHANNEL] = App.marketChannel
            //Launcher 版本号
            launcher[PUB_KEY_APP_CODE] = 55
            //Launcher 版本名称
            launcher[PUB_KEY_APP_VERSION] = "1.0.53"
            AppLog.setHeaderInfo(launcher)
        }
    }


    /**
     * These are the field names used in the header map set by initPublicAttrs.
     */
    private const val PUB_KEY_APP_CHANNEL = "app_channel"
    private const val PUB_KEY_APP_CODE = "app_code"
    private const val PUB_KEY_APP_VERSION = "app_version"
    private const val PUB_KEY_CRACK = "crack"


}
