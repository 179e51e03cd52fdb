/*
 * Scrolls one line of text from right to left across a transparent SurfaceView on a background
 * thread. surfaceCreated starts a single-thread scheduler whose task loops draw, shift and wrap
 * until mStopScroll is set, and surfaceDestroyed sets that flag and shuts the scheduler down.
 * measureDistance turns the text and view size into the start x, baseline y and text width the
 * loop uses. Each time the text leaves the left edge, mTimes drops by one and the text is passed
 * to NoticeViewManager.saveTimes; at zero, the loop stops and hides the notice.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.elvishew.xlog.XLog
import com.cytavel.launcher.R
import com.cytavel.launcher.notice.NoticeViewManager
import com.cytavel.log.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ScrollSurfaceView : SurfaceView, SurfaceHolder.Callback {

    private val TAG = "ScrollTextView"

    private val mRect = Rect()
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mSurfaceHolder: SurfaceHolder
    private var mText: String? = null

    private var mSpeed = 3 // 字体速度
    private var mTimes = Int.MAX_VALUE
    private var mTextSize = 0f
    private var mTextColor = 0
    private var mTextWidth = 0f
    private var mW = 0
    private var mH = 0
    private var mTextX = 0f
    private var mTextY = 0f

    /**
     * Volatile because the surface callbacks and the scroll loop, on the executor thread, both
     * read and write it.
     */
    @Volatile
    private var mStopScroll = false
    private var mScheduledExecutorService: ScheduledExecutorService? = null


    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mSurfaceHolder = holder
        mSurfaceHolder.addCallback(this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrollSurfaceView)
        mText = typedArray.getString(1)
        mTextSize = typedArray.getDimension(3, 30f)
        mTextColor = typedArray.getColor(2, Color.BLACK)
        mSpeed = typedArray.getInteger(0, mSpeed)
        mTimes = typedArray.getInteger(4, mTimes)
        typedArray.recycle()
        mPaint.color = mTextColor
        mPaint.textSize = mTextSize
        mPaint.isFakeBoldText = true
        // 设置背景透明
        this.setZOrderOnTop(true)
        this.holder.setFormat(PixelFormat.TRANSLUCENT)
        this.isFocusable = true
    }

    constructor(context: Context) : this(context, null)

    fun setText(data: String?) {
        mText = data
        measureDistance()
    }

    fun setTextSize(textSize: Float) {
        mTextSize = textSize
        mPaint.textSize = mTextSize
        measureDistance()
    }

    fun setTextColor(color: Int) {
        mTextColor = color
        mPaint.color = mTextColor
    }

    fun setSpeed(speed: Int) {
        mSpeed = speed
    }

    fun setTimes(times: Int) {
        mTimes = times
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mW = w
        mH = h
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (Logger.isLoggable(3)) {
            val message = "surfaceCreated: $holder"
            XLog.log(3, if (!TAG.isBlank()) "$TAG: $message" else message)
        }
        mStopScroll = false
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        mScheduledExecutorService?.scheduleAtFixedRate(ScrollTextRunnable(), 100, 100, TimeUnit.MILLISECONDS)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (Logger.isLoggable(3)) {
            val message = "surfaceChanged: $holder, $format, $width, $height"
            XLog.log(3, if (!TAG.isBlank()) "$TAG: $message" else message)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (Logger.isLoggable(3)) {
            val message = "surfaceDestroyed: $holder"
            XLog.log(3, if (!TAG.isBlank()) "$TAG: $message" else message)
        }
        mStopScroll = true
        mScheduledExecutorService?.shutdown()
    }

    private fun measureDistance() {
        // A null or blank text leaves the previous width and position unchanged.
        if (mText.isNullOrBlank()) return
        // 水平滚动所有文本的横向宽度
        mTextWidth = mPaint.measureText(mText)
        // 从最右侧出现
        mTextX = (mW).toFloat()
        // 文本纵坐标
        mPaint.getTextBounds(mText!!, 0, mText!!.length, mRect)
        // Glyph bounds sit around the baseline with top negative, so this integer midpoint centres
        // the text vertically; top -22 and bottom 6 give -(-16)/2 = 8, placing the baseline 8 px
        // below mH / 2.
        val baseline = -(mRect.top + mRect.bottom) / 2
        mTextY = mH / 2f + baseline
    }

    @Synchronized
    private fun draw(x: Float, y: Float) {

        // When lockCanvas returns null, the frame is skipped. Each frame clears the whole surface
        // before drawing, so the previous position leaves no trace.
        val canvas = mSurfaceHolder.lockCanvas() ?: return
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawText(mText ?: "", x, y, mPaint)
        mSurfaceHolder.unlockCanvasAndPost(canvas)
    }

    inner class ScrollTextRunnable : Runnable {

        override fun run() {
            // Each run restarts from the right edge. The loop has no delay of its own, so the text
            // moves mSpeed pixels per frame drawn. A fixed-rate task never overlaps itself, so
            // later scheduled runs start only after this loop returns, and they skip the loop
            // while mStopScroll is set.
            measureDistance()
            while (!mStopScroll) {
                draw(mTextX, mTextY)
                mTextX -= mSpeed
                if (mTextX < -mTextWidth) {
                    // 回到最右侧
                    mTextX = (mW).toFloat()
                    mTimes--
                    if (!TextUtils.isEmpty(mText)) NoticeViewManager.saveTimes(mText!!)
                }
                // With mTimes at 2, two full passes off the left edge bring it to 0 and the notice
                // is hidden; the Int.MAX_VALUE default keeps it scrolling.
                if (mTimes <= 0) {
                    // 遍历完毕,停止
                    mStopScroll = true
                    NoticeViewManager.hide()
                    break
                }
            }
        }
    }
}
