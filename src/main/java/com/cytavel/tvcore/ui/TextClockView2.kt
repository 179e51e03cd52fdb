/*
 * Renders a ticking clock into this view's own text, and optionally into separate time, date and
 * weekday TextViews. The time comes from an IInit base time advanced by the uptime elapsed since
 * setIInit, or from TimeUtil.getNowTime when there is no positive base. One Runnable, created
 * lazily in startClock, posts itself on the main looper at each whole second of uptime. setIInit
 * and onAttachedToWindow remove any pending post before restarting it, and onDetachedFromWindow
 * sets a flag so the next run returns without rescheduling.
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

/**
 * 内部维护时钟渲染
 */
class TextClockView2 : ScaleTextView {
    private val DEFAULT_DATE_FORMAT = "kk:mm"
    private var mlanguage: String = "zh"
    private var timeText: TextView? = null
    private var dateText: TextView? = null
    private var weekText: TextView? = null
    private var mIInit: IInit? = null
    /**
     * Uptime captured when the base time was supplied; each tick adds the uptime elapsed since
     * then to getInitTime.
     */
    private var mInitUpdateTime = 0L
    private lateinit var mTicker: Runnable
    /**
     * Detaching does not remove the queued post; the flag makes that run return early, so it never
     * reschedules.
     */
    private var mTickerStopped = false
    /**
     * Assigned once in the constructor; a missing or blank attribute falls back to "kk:mm", where
     * kk is the hour of day 1-24.
     */
    private val mDateFormat: String

    /**
     * Returns the time currently shown, in milliseconds.
     */
    val currentTime: Long
        get() = mCalendar.timeInMillis

    /*
     * Calendar reused on every tick to compute the displayed time.
     */
    private val mCalendar: Calendar = Calendar.getInstance()
    private val mHandler = Handler(Looper.getMainLooper())

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TextClockView)
        val value = a.getString(R.styleable.TextClockView_dateFormat)
        mDateFormat = if (value == null || value.isBlank()) DEFAULT_DATE_FORMAT else value
        a.recycle()
    }

    fun setIInit(iInit: IInit) {
        // The lateinit check is needed because touching mTicker before startClock has created it
        // would throw UninitializedPropertyAccessException.
        if (::mTicker.isInitialized) {
            mHandler.removeCallbacks(mTicker)
        }
        mIInit = iInit
        // With a base of 1,000,000 and 2,500 ms of uptime later, the next tick shows 1,002,500.
        mInitUpdateTime = SystemClock.uptimeMillis()
        startClock()
    }

    private fun startClock() {
        if (!::mTicker.isInitialized) {
            mTicker = object : Runnable {
                override fun run() {
                    if (mTickerStopped) return
                    try {
                        // A base of zero or below counts as absent, so the clock follows TimeUtil
                        // instead.
                        if (mIInit != null && mIInit!!.getInitTime() > 0) {
                            mCalendar.timeInMillis = mIInit!!.getInitTime() + (SystemClock.uptimeMillis() - mInitUpdateTime)
                        } else {
                            mCalendar.timeInMillis = TimeUtil.getNowTime()
                        }
                        text = DateFormat.format(mDateFormat, mCalendar)
                        timeText?.text = DateFormat.format(mDateFormat, mCalendar)
                        // Only the exact string "en" selects English date and weekday text; any
                        // other value uses the default strings.
                        if ("en" == mlanguage) {
                            if (dateText != null) dateText!!.text = TimeUtil.getDateStringEn()
                            if (weekText != null) weekText!!.text = TimeUtil.getXingQiEn()
                        } else {
                            if (dateText != null) dateText!!.text = TimeUtil.getDateString()
                            if (weekText != null) weekText!!.text = TimeUtil.getXingQi()
                        }
                        invalidate()

                        // Schedule the next tick at the start of the next second.
                        val now = SystemClock.uptimeMillis()
                        // With now = 12,345 the delay is 655, so the next run is at 13,000; an
                        // exact multiple gives a delay of 1000, never 0.
                        val delay = 1000 - now % 1000
                        mHandler.postAtTime(mTicker, now + delay)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            // The first tick runs synchronously so the text is filled in immediately rather than
            // after up to a second.
            mTicker.run()
        } else {
            mTicker.run()
        }
    }

    fun setLanguage(language: String) {
        mlanguage = language
    }

    fun setTimeText(timeText: TextView) {
        this.timeText = timeText
    }

    fun setDateText(dateText: TextView) {
        this.dateText = dateText
    }

    fun setWeekText(weekText: TextView) {
        this.weekText = weekText
    }

    override fun onAttachedToWindow() {
        // The flag is cleared before restarting, otherwise the new run would return at once.
        mTickerStopped = false
        super.onAttachedToWindow()
        if (::mTicker.isInitialized) {
            mHandler.removeCallbacks(mTicker)
        }
        startClock()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTickerStopped = true
    }

    /**
     * Supplies the base time in milliseconds; a value of zero or below makes the ticker fall back
     * to TimeUtil.
     */
    interface IInit {
        fun getInitTime(): Long
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
