/*
 * Singleton that puts the download notice in a floating window and forwards name and progress
 * updates to it. init must run first: below API N_MR1 it picks FloatToast unless either InfoUtil
 * check is true, and otherwise FloatPhone. Calling show or hide before init touches the unset
 * lateinit floatView, and the resulting exception is caught and logged. show builds a new
 * DownloadNoticeView, hands it to the window and lets the view's callback display it. hide hides
 * the window and destroys the view; updates made while no view is held are dropped.
 */
package com.cytavel.launcher.notice

import android.app.Application
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.ui.window.FloatPhone
import com.cytavel.launcher.ui.window.FloatToast
import com.cytavel.launcher.ui.window.IFloat
import com.cytavel.launcher.ui.window.IFloatCallback
import com.cytavel.launcher.ui.window.IView1
import com.cytavel.log.Logger
import com.cytavel.tvcore.util.InfoUtil

object DownloadViewManager {
    private var noticeView: IView1<NoticeData>? = null
    private const val TAG = "DownloadViewManager"
    /**
     * Starts as App.instance so the field has a value before init replaces it with the passed
     * application.
     */
    private var context: Application = App.instance

    private lateinit var floatView: IFloat

    fun init(application: Application) {
        context = application
        floatView = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !InfoUtil.isYunOS() && !InfoUtil.isH10e11Device()) {
            FloatToast(application)
        } else {
            FloatPhone(application)
        }
    }

    fun show() {
        realShow()
    }

    fun hide() {
        realHide()
    }

    private fun realShow() {
        try {
            val downloadView = DownloadNoticeView(context)
            // The window is match-parent with zero offsets; the view itself places its panel in
            // the bottom-right corner.
            floatView.setView(downloadView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.BOTTOM or Gravity.RIGHT, 0, 0)
            // DownloadNoticeView.setData does not read this NoticeData; only the callback matters,
            // and it shows the window without focus.
            downloadView.setData(NoticeData("",0,0,0), object : IFloatCallback {
                override fun onShow() {

                    floatView.show(false)
                }

                override fun onHide() {

                    realHide()
                }

            })
            // Set only after setup succeeds, so the setters reach this view only once it is in the
            // window.
            noticeView = downloadView
        } catch (t: Throwable) {
            // Failures are logged at WARN and never rethrown, so callers of show get no error
            // signal.
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, if (TAG.isNotBlank()) "$TAG: realShow" else "realShow", t)
            }
        }
    }

    internal fun realHide() {
        try {
            floatView.hide()
            // The window is hidden first, then the view destroyed; clearing the reference turns
            // later setter calls into no-ops.
            noticeView?.destroy()
            noticeView = null
        } catch (t: Throwable) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, if (TAG.isNotBlank()) "$TAG: realHide" else "realHide", t)
            }
        }
    }

    /*---------------------------方法---------------------------*/

    /**
     * 设置下载文件名称
     */
    fun setDownloadName(name: String){
        (noticeView as? DownloadNoticeView)?.setDownloadName(name)
    }

    /**
     * 设置下载进度
     */
    fun setDownloadProgress(progress: Int){
        (noticeView as? DownloadNoticeView)?.setDownloadProgress(progress)
    }
}
