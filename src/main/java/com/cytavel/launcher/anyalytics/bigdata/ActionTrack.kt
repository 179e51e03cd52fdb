/*
 * Sends launcher analytics events to the Moneyball SDK. Every public call runs inside
 * catchException, so an SDK failure is logged at warn level and swallowed instead of reaching the
 * caller. initMoneyball has to run first. It sizes the queue, initializes the SDK with the device
 * UUID, channel, hub URL and MAC info, and starts the UseTimer. It then fires the launch_dau event
 * and records the init state in the public fields. Once initialized, the UseTimer reports
 * durations back through trackUseTime.
 */
package com.cytavel.launcher.anyalytics.bigdata

import android.app.Application
import com.elvishew.xlog.XLog
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.log.Logger
import com.cytavel.tvcore.bigdata.UseTimer
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.analytics.Moneyball

object ActionTrack {
    private const val TAG = "ActionTrack"
    var hasMoneyballInit = false
    var currentConfigUrl = ""
    /**
     * The timer's callback sends each reported type and duration on through trackUseTime; it
     * begins reporting only after initMoneyball calls start.
     */
    private val mUseTimer = UseTimer(object : UseTimer.ITrack{
        override fun trackUseTime(type: Int, duration: Long) {
            ActionTrack.trackUseTime(type, duration)
        }
    })

    // Debug-level (3) log with the tag prefix
    private inline fun info(message: () -> Any?) {
        // The message lambda is only evaluated when level 3 is loggable, so disabled debug logging
        // skips building the string.
        if (Logger.isLoggable(3)) {
            val s = message().toString()
            XLog.log(3, if (TAG.isNotBlank()) "$TAG: $s" else s)
        }
    }

    // Runs the block and logs any failure at warn level (5) under the given name
    private inline fun catchException(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, if (TAG.isNotBlank()) "$TAG: $name" else name, e)
            }
        }
    }

    fun syncDiffTime(diff: Long) {
        catchException("syncDiffTime") {
            info { "syncDiffTime: $diff" }
            Moneyball.syncDiffTime(diff)
        }
    }

    fun initMoneyball(context: Application, channel: String, hubUrl: String, ipInfoUrl: String?) {
        catchException("initMoneyball") {
            Moneyball.setQueueSize(1, 10)
            // The ethernet MAC goes under em and the wlan MAC under wm.
            val localInfo = mapOf("em" to NetworkUtil.getEthMac(), "wm" to NetworkUtil.getWlanMac(context))
            Moneyball.init(context, HttpHeader.getUUID(), "YOUR_MONEYBALL_APP_KEY", channel, hubUrl, ipInfoUrl, localInfo, false, null)
            mUseTimer.start()
            info { "initMoneyball" }
            Moneyball.onEvent("launch_dau", null)
            // These two assignments run only if every earlier step succeeded; if Moneyball.init
            // throws, hasMoneyballInit stays false and currentConfigUrl keeps its previous value.
            hasMoneyballInit = true
            currentConfigUrl = hubUrl
        }
    }

    /**
     * Values for the aType field in trackAppEvent.
     */
    const val TYPE_APP_EVENT_INSTALL = 1
    const val TYPE_APP_EVENT_OPEN = 2

    /**
     * Entries with null values are dropped, and ver=2 is added afterwards, overwriting any
     * caller-supplied ver. For example, {a=1, b=null} is sent as {a=1, ver=2}, while an empty or
     * all-null map sends no launch event at all.
     */
    fun trackLaunch(channels: Map<String, Any?>) {
        catchException("trackLaunch") {
            val formatted = HashMap<String, Any>()
            channels.forEach { (k, v) ->
                info { "$k : $v" }
                if (null != v) {
                    formatted.put(k, v)
                }
            }
            if (formatted.isNotEmpty()) {
                formatted["ver"] = 2
                Moneyball.onEvent("launch", formatted)
            }
        }
    }

    fun trackUseTime(type: Int, duration: Long) {
        catchException("trackUseTime") {
            info { "trackUseTime: $type, $duration" }
            Moneyball.onEvent("use_time", mapOf("uType" to type, "dur" to duration))
        }
    }

    fun trackAppEvent(type: Int, pkgName: String) {
        catchException("trackAppEvent") {
            info { "trackAppEvent: $type, $pkgName" }
            Moneyball.onEvent("app_event", mapOf("aType" to type, "aPkg" to pkgName, "ver" to 2))
        }
    }

    fun trackNewAppEvent(event: String, params: Map<String, Any?>) {
        catchException("trackNewAppEvent") {
            Moneyball.onEvent(event, params)
            Moneyball.dump()
        }
    }

    fun trackVoiceLicense(sn: String) {
        catchException("trackVoice") {
            Moneyball.onEvent("v_info", mapOf("lid" to sn))
        }
    }
}
