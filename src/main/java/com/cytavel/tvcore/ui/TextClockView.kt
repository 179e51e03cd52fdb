/*
 * Shows the time as text, updating once per second on a main-thread Handler, and can also fill a
 * second TextView with a date and weekday string. The time comes from an IInit source when one is
 * set and returns a positive init time, advanced by the uptime elapsed since setIInit; otherwise
 * it comes from TimeUtil.getNowTime. A single Runnable is created lazily and reposts itself at
 * each whole-second uptime boundary until the view is detached. getCurrentTime returns the last
 * value it formatted.
 */
package com.cytavel.tvcore.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.TextView

import com.cytavel.tvcore.R
import com.cytavel.tvcore.util.TimeUtil
import com.velnera.uicompat.scale.ScaleTextView

import java.util.Calendar

class TextClockView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ScaleTextView(context, attrs, defStyle) {

    private val mDateFormat: String
    private val DEFAULT_DATE_FORMAT = "kk:mm"

    private val mCalendar: Calendar
    internal var mTicker: Runnable? = null
    private var mTickerStopped: Boolean = false
    private val mHandler: Handler
    private var mlanguage = ""
    private var mInitUpdateTime: Long = 0
    private var mIInit: IInit? = null
    private var dateText: TextView? = null

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.TextClockView)
        // A missing or blank dateFormat attribute falls back to kk:mm, a 24-hour clock whose hours
        // run 1 to 24.
        mDateFormat = ta.getString(R.styleable.TextClockView_dateFormat)?.let {
            if (it.isBlank()) DEFAULT_DATE_FORMAT else it
        } ?: DEFAULT_DATE_FORMAT
        ta.recycle()

        mCalendar = Calendar.getInstance()
        mHandler = Handler(Looper.getMainLooper())
    }

    fun setIInit(iInit: IInit) {
        // The pending tick is removed before startClock runs one at once, so only one chain of
        // reposts remains.
        if (mTicker != null) {
            mHandler.removeCallbacks(mTicker!!)
        }
        mIInit = iInit
        // Uptime at which the init time was supplied; each tick adds the uptime elapsed since
        // then.
        mInitUpdateTime = SystemClock.uptimeMillis()
        startClock()
    }

    override fun onAttachedToWindow() {
        // Cleared before starting so a view reattached after a detach resumes ticking.
        mTickerStopped = false
        super.onAttachedToWindow()
        if (mTicker != null) {
            mHandler.removeCallbacks(mTicker!!)
        }
        startClock()
    }

    private fun startClock() {
        // The Runnable is built once and reused; both branches run it at once, and that run posts
        // the next tick itself.
        if (mTicker == null) {
            mTicker = object : Runnable {
                override fun run() {
                    if (mTickerStopped)
                        return
                    try {
                        val iInit = mIInit
                        if (iInit != null) {
                            if (iInit.getInitTime() > 0) {
                                // e.g. init time T given at uptime 5000 ms and a tick at uptime
                                // 8000 ms show T + 3000.
                                mCalendar.timeInMillis = iInit.getInitTime() + (SystemClock.uptimeMillis() - mInitUpdateTime)
                            } else {
                                mCalendar.timeInMillis = TimeUtil.getNowTime()
                            }
                        } else {
                            mCalendar.timeInMillis = TimeUtil.getNowTime()
                        }
                        text = DateFormat.format(mDateFormat, mCalendar)
                        val res = context.resources
                        val configuration = res.configuration
                        val locale = configuration.locale
                        // A value from setLanguage wins over the configuration locale; only "en"
                        // selects the English date string.
                        val language = if (mlanguage.isEmpty()) locale.language else mlanguage
                        if (("en" == language)) {
                            dateText?.text = TimeUtil.getDateAndWeekStringEn()
                        } else {
                            dateText?.text = TimeUtil.getDateAndWeekString()
                        }
                        invalidate()
                        val now = SystemClock.uptimeMillis()//此时系统开机到现在所经历的时间。不包括休眠时间
                        // Aligns to the next whole second of uptime: at 12345 ms the next tick is
                        // at 13000, and at 13000 it is 14000.
                        val next = now + (1000 - now % 1000)
                        mHandler.postAtTime(mTicker!!, next)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }

                }
            }
            mTicker!!.run()
        } else {
            mTicker!!.run()
        }
    }

    /**
     * Takes effect on the next tick.
     */
    fun setLanguage(language: String) {
        mlanguage = language
    }

    fun setDateText(dateTxt: TextView) {
        dateText = dateTxt
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only sets the flag; a tick already posted still runs once, sees it and does not repost.
        mTickerStopped = true
    }

    /**
     * Returns the time set by the latest tick, not a fresh reading.
     */
    fun getCurrentTime(): Long {
        return mCalendar.getTimeInMillis()
    }

    interface IInit {
        fun getInitTime(): Long
    }
}
