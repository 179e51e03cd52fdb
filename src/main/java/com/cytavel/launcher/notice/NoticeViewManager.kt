/*
 * Decides whether a scrolling text notice should be on screen in a floating window, and counts how
 * many times each notice text has been shown on the current day. show() asks getTimes how many
 * showings remain for the content; if any remain and the notice is new, it clears the old view and
 * calls realShow, which puts a ScrollTextNoticeView in floatView and waits for it to report back
 * through IFloatCallback. onForeground and onBackground flip isForeground and show or hide notices
 * whose range is limited to the app. init must run before any other call, because context and
 * floatView are lateinit. Counts are kept in SettingsDataStore as a JSON list; dealNoticeData
 * clears it when the last showing was not today, and saveTimes increments it.
 */
package com.cytavel.launcher.notice

import android.app.Application
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.network.module.NoticeLocalData
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.ui.window.FloatPhone
import com.cytavel.launcher.ui.window.FloatToast
import com.cytavel.launcher.ui.window.IFloat
import com.cytavel.launcher.ui.window.IFloatCallback
import com.cytavel.launcher.ui.window.IView1
import com.cytavel.launcher.utils.TimeUtils
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.InfoUtil
import com.cytavel.tvcore.util.JsonUtils
import java.util.concurrent.atomic.AtomicInteger

object NoticeViewManager {
    private const val TAG = "FloatViewManager"

    private lateinit var context: Application
    /**
     * Set only by onForeground/onBackground; show() and onForeground use it to gate
     * RANGE_APP_INSIDE notices.
     */
    private var isForeground = false;
    internal lateinit var floatView: IFloat
    /**
     * The view currently inside floatView, or null after realHide; onForeground checks it to avoid
     * rebuilding a notice that is already up.
     */
    private var noticeView: IView1<NoticeData>? = null
    const val POSITION_AT_TOP = 1
    const val POSITION_AT_BOTTOM = 2

    /**
     * The notice most recently accepted by show(), kept even while hidden so onForeground can show
     * it again; callbacks from an older view are ignored once this changes.
     */
    internal var curNotice: NoticeData? = null

    // 跑马灯显示范围
    private const val RANGE_APP_INSIDE = 1 // 只在App内显示
    private const val RANGE_APP_OVERLAY = 2 // 悬浮在所有Activity上显示

    // 调试日志（级别 3）
    private fun logD(msg: String) {
        if (Logger.isLoggable(3)) {
            XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
        }
    }

    // 警告日志（级别 5）
    private fun logW(msg: String, e: Throwable) {
        if (Logger.isLoggable(5)) {
            XLog.log(5, if (TAG.isNotBlank()) "$TAG: $msg" else msg, e)
        }
    }

    fun init(application: Application) {
        this.context = application
        // 低于 7.1 且不是 YunOS、不是 H10e11 设备时使用 FloatToast，其余使用 FloatPhone
        floatView = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !InfoUtil.isYunOS() && !InfoUtil.isH10e11Device()) {
            FloatToast(application)
        } else {
            FloatPhone(application)
        }
    }

    private val settingDataStore = SettingsDataStore();
    /**
     * A blank or null content hides the notice instead of showing an empty strip.
     */
    private fun realShow(noticeData: NoticeData) {
        if (noticeData.content.isNullOrBlank()) {
            realHide()
            return
        }
        try {
            val params = mutableMapOf<String,Any?>("channel" to App.marketChannel)

            val tempView = ScrollTextNoticeView(context)
            // The view is placed in floatView before setData, because ScrollTextNoticeView.setData
            // calls onShow synchronously and onShow shows floatView.
            floatView.setView(tempView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER, 0, 0)
            tempView.setData(noticeData, object : IFloatCallback {
                override fun onShow() {
                    // Compared with equals, so a callback from a notice that show() has since
                    // replaced or cleared does nothing.
                    if (noticeData != curNotice) {
                        return
                    }
                    TeaTrack.trackNewAppEvent("racelamp_show",params)
                    floatView.show(false)
                }

                override fun onHide() {
                    if (noticeData != curNotice) {
                        return
                    }
                    realHide()
                }
            })
            // Assigned only after setData returns; if anything above throws, the catch logs it and
            // noticeView stays as it was.
            noticeView = tempView
        } catch (e: Throwable) {
            logW("realShow", e)
        }
    }

    /**
     * Leaves curNotice untouched, so a notice hidden here can still come back via onForeground.
     */
    internal fun realHide() {
        try {
            floatView.hide()
            noticeView?.destroy()
            noticeView = null
        } catch (e: Throwable) {
            logW("realHide", e)
        }
    }

    /**
     * 上次显示不在今天则清空本地记录，然后解析本地保存的显示次数记录
     */
    fun dealNoticeData() {
        val lastNoticeShowTime = settingDataStore.lastNoticeShowTime
        // A null last time counts as 0, which is not today, so the stored list is cleared.
        if (!TimeUtils.isToday(lastNoticeShowTime ?: 0L)) {
            settingDataStore.noticeData = ""
        }
        val notice = settingDataStore.noticeData
        if (TextUtils.isEmpty(notice)) {
            arrayNoticeData = null
        } else {
            arrayNoticeData = (JsonUtils.getInstance().parseFixList<NoticeLocalData>(notice, NoticeLocalData::class.java) as ArrayList<NoticeLocalData>)
        }
    }

    //给定的文本信息，未显示次数
    fun getTimes(content: String, time: Int): Int {
        if (TextUtils.isEmpty(content)) {
            return 0
        }
        var times = time
        val notice = settingDataStore.noticeData
        arrayNoticeData = if (TextUtils.isEmpty(notice)) {
            null
        } else {
            JsonUtils.getInstance().parseFixList<NoticeLocalData>(notice, NoticeLocalData::class.java) as ArrayList<NoticeLocalData>
        }
        if (arrayNoticeData == null || arrayNoticeData!!.isEmpty()) {
            return times
        }
        val arrays = arrayNoticeData
        var data: NoticeLocalData?
        for (d in arrays!!) {
            data = d
            if (TextUtils.equals(data.content, content)) {
                if (data.times >= time) {
                    return 0
                } else {
                    times = time - data.times
                    break
                }
            } else {
                continue
            }
        }
        return times
    }

    /**
     * Stamps the last show time, then adds one to the entry matching content or appends a new
     * entry with count 1, and writes the whole list back as JSON. Example: [{A,2}] saved with A
     * becomes [{A,3}]; saved with B becomes [{A,2},{B,1}].
     */
    fun saveTimes(content: String) {
        if (TextUtils.isEmpty(content)) {
            return
        }
        settingDataStore.putLastNoticeShowTime(System.currentTimeMillis());
        // Works on arrayNoticeData as last loaded by getTimes or dealNoticeData, not on a fresh
        // read of the store.
        if (arrayNoticeData != null && !arrayNoticeData!!.isEmpty()) {
            val arrays = arrayNoticeData
            var data: NoticeLocalData? = null
            var isHas = false
            for (d in arrays!!) {
                if (TextUtils.equals(d.content, content)) {
                    isHas = true
                    d.times = d.times + 1
                    break
                }
            }
            if (!isHas) {
                data = NoticeLocalData()
                data.times = 1
                data.content = content
            }
            if (data != null) {
                arrayNoticeData?.add(data)
            }
        } else {
            arrayNoticeData = ArrayList()
            val data = NoticeLocalData()
            data.times = 1
            data.content = content
            arrayNoticeData?.add(data)
        }
        settingDataStore.noticeData = Gson().toJson(arrayNoticeData);
    }

    /**
     * In-memory copy of the stored per-content counts.
     */
    private var arrayNoticeData: ArrayList<NoticeLocalData>? = null

    private val count = AtomicInteger()

    fun show(noticeData: NoticeData?) {
        logD("show: " + noticeData?.content)
        if (noticeData == null) {
            curNotice = null
            realHide()
            return
        }
        // A negative times value is treated as 99999, so in practice the notice has no limit.
        val times = if (noticeData.times < 0) {
            99999
        } else {
            noticeData.times
        }
        val realTimes = getTimes(noticeData.content ?: "", times)
        if (realTimes <= 0) { // 次数已满
            curNotice = null
            realHide()
            return
        }

        // An equal notice that is already current is not restarted.
        if (noticeData != curNotice) {
            curNotice = noticeData
            realHide()

            // Overlay notices show at once; in-app notices show only in the foreground, and
            // otherwise wait in curNotice until onForeground.
            if ((noticeData.range == RANGE_APP_OVERLAY) || isForeground) {
                // 悬浮在所有Activity上显示 或者 只在App内显示
                realShow(noticeData)
            }
        }
    }

    fun hide() {
        logD("hide: " + curNotice?.content)
        realHide()
    }

    fun onForeground() {
        logD("onForeground")
        // Returns early only if the app is already in the foreground and a view already exists.
        if (isForeground && noticeView != null) {
            logD("onForeground -> isForeground ignore.")
            return;
        }
        logD("onForeground -> set isForeground true")
        isForeground = true
        val notice = curNotice ?: return
        if (notice.range == RANGE_APP_INSIDE) {
            // 只在App内显示
            logD("onForeground -> realShow")
            realShow(notice)
        }
    }

    fun onBackground() {
        logD("onBackground")
        isForeground = false
        // Overlay-range notices stay up while the app is in the background.
        val notice = curNotice ?: return
        if (notice.range == RANGE_APP_INSIDE) {
            // 只在App内显示
            logD("onBackground -> realHide")
            realHide()
        }
    }
}
