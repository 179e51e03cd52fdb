/*
 * Overlay view that draws a focus frame drawable around a target view and glides it from one view
 * to another. startFocusAnim stores the target in mFocusView, copies the current frame into
 * mAnimationStartFocusFrame and runs the Scroller from 0 to 100. computeScroll turns that into
 * mFocusMovePercent, and dispatchDraw interpolates the frame until the percent reaches 1, then
 * makes the target current. setFocus jumps straight to a view. Positions come from
 * getLocationOnScreen on every draw, and the drawable is sized against a 1920x1080 design through
 * w and h.
 */
package com.cytavel.launcher.base.focus

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * 焦点边框动画效果
 *
 */
class FocusView(context: Context) : View(context), IFocusView {

    /**
     * View the frame rests on. drawFocus also sets it, so it always follows the view drawn last
     * without a move.
     */
    private var mCurrentFocusView: View? = null
    /**
     * Pending target of a move; null means no move is in progress.
     */
    private var mFocusView: View? = null
    private var mFocusDrawable: Drawable? = null
    /**
     * The linear interpolator makes the frame move at a constant speed.
     */
    private val mScroller = Scroller(context, LinearInterpolator())
    /**
     * Progress of the move from 0 to 1, taken from the scroller.
     */
    private var mFocusMovePercent = 0f
    private var mLastPositionX: Float? = null
    private var mLastPositionY: Float? = null
    private var mCurrentFocusFrame = FocusFrame()
    /**
     * Frame at the moment a move starts. drawFocusMoveAnim interpolates from it rather than from
     * the old view, so a move redirected midway starts from where the frame is drawn.
     */
    private var mAnimationStartFocusFrame = FocusFrame()
    /**
     * Lets computeScroll request one single redraw after the scroller stops.
     */
    private var mScrollerFinish = false
    /**
     * Extra space the frame extends past the view on each side, in screen pixels.
     */
    private var mLeftFocusBoundWidth = 0
    private var mTopFocusBoundWidth = 0
    private var mRightFocusBoundWidth = 0
    private var mBottomFocusBoundWidth = 0
    /**
     * Zoom for the focused view. Drawing treats values below 1 as 1, and a value above 1 redraws
     * the view enlarged over the frame.
     */
    private var mScaleValue: Float = 1f
    private var w: Float
    private var h: Float

    /**
     * 设置View焦点比例值
     */
    init {
        // Ratio of the real screen to the 1920x1080 design; for example, a 1280x720 screen gives w
        // = h ≈ 0.667.
        w = ScaleCalculator.getInstance().screenWidth / 1920f
        h = ScaleCalculator.getInstance().screenHeight / 1080f
    }

    override fun computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // currX runs from 0 to 100 over the duration, so halfway through a 400 ms move it is
            // about 50 and the percent is 0.5.
            mFocusMovePercent = mScroller.currX / 100f
            invalidate()
        } else {
            // Without this flag every later computeScroll would invalidate again and the view
            // would redraw without end.
            if (mScrollerFinish == false) {
                mScrollerFinish = true
                invalidate()
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas ?: return
        // No pending move: redraw the frame on the current view, which also follows that view if
        // it has moved on screen.
        if (mFocusView == null) {
            // 如果没有接下来要切换的焦点，view不需要移动，直接画当前的焦点
            mCurrentFocusView?.let {
                drawFocus(canvas, it)
            }
            return
        }

        // Nothing is focused yet, so there is no start to move from; drawFocus makes the target
        // current.
        if (mCurrentFocusView == null) {
            // 如果没有当前焦点，直接画新的焦点
            drawFocus(canvas, mFocusView!!)
            mFocusView = null
        } else if (mFocusMovePercent.compareTo(1) >= 0) {
            mCurrentFocusView = mFocusView
            drawFocus(canvas, mFocusView!!)
            mFocusView = null
        } else {
            drawFocusMoveAnim(canvas)
        }
    }

    // 直接设置焦点
    override fun setFocus(view: View) {
        mFocusView?.let {
            // A jump to the view that is already the move's target is ignored, and the move keeps
            // running.
            if (it == view) {
                return
            }
        }
        mCurrentFocusView = view
        mFocusView = null
        invalidate()
    }

    // 开始焦点切换动画
    override fun startFocusAnim(view: View) {
        val focusView = mFocusView
        focusView?.let {
            // Passing the same target again does not restart the move.
            if (focusView == view) {
                return
            }
        }
        mFocusView = view
        // With no current view, the next draw places the frame on the target without a move.
        if (mCurrentFocusView == null) {
            invalidate()
        } else {
            val startPosition = IntArray(2)
            mCurrentFocusView!!.getLocationOnScreen(startPosition)
            val startX = startPosition[0]
            mFocusView!!.getLocationOnScreen(startPosition)
            val endX = startPosition[0]
            // The distance is the larger of the horizontal offset and the change in width; the
            // vertical offset is not counted.
            val moveX =
                Math.max(Math.abs(endX - startX), Math.abs(mFocusView!!.width - mCurrentFocusView!!.width))
            // Integer steps of 100 px pick the duration: 120 px gives 1 and 245 ms, 350 px gives 3
            // and 400 ms, and 520 px gives 5 and 500 ms.
            val scrollTime = moveX / 100
            var duration = 245
            when {
                scrollTime >= 5 -> {
                    duration = 500
                }
                scrollTime >= 3 -> {
                    duration = 400
                }
            }
            mScrollerFinish = false
            mScroller.abortAnimation()
            // The snapshot must be taken before the first animation frame, because
            // drawFocusMoveAnim overwrites mCurrentFocusFrame on every frame.
            mAnimationStartFocusFrame.reset(
                mCurrentFocusFrame.positionX,
                mCurrentFocusFrame.positionY,
                mCurrentFocusFrame.width,
                mCurrentFocusFrame.height
            )
            // Only the scroller's x is read; both x and y run from 0 to 100.
            mScroller.startScroll(0, 0, 100, 100, duration)
            invalidate()
        }
    }

    // 设置drawable式焦点框
    override fun setDrawableFocus(drawable: Drawable?, left: Int, top: Int, right: Int, bottom: Int) {
        // These are only stored; the new drawable and margins appear on the next redraw.
        mFocusDrawable = drawable
        mLeftFocusBoundWidth = left
        mTopFocusBoundWidth = top
        mRightFocusBoundWidth = right
        mBottomFocusBoundWidth = bottom
    }

    // 显示，其实就是将visibility设置为VISIBLE
    override fun show() {
        visibility = View.VISIBLE
    }

    // 隐藏，其实就是将visibility设置为INVISIBLE
    override fun hide() {
        visibility = View.INVISIBLE
    }

    // 画当前焦点view，画框的同时也会画view
    private fun drawFocus(canvas: Canvas, currentView: View?) {
        currentView ?: return
        val currentViewPosition = IntArray(2)
        currentView.getLocationOnScreen(currentViewPosition)
        val currentViewPositionX = currentViewPosition[0].toFloat()
        val currentViewPositionY = currentViewPosition[1].toFloat()
        mLastPositionX = currentViewPositionX
        mLastPositionY = currentViewPositionY
        val currentViewWidth = currentView.width
        val currentViewHeight = currentView.height
        // The frame is the view's rectangle grown by the margins: a 300x160 view at (100, 200)
        // with 51 px margins gives a 402x262 frame at (49, 149).
        val focusBoundWidth = (currentViewWidth + mLeftFocusBoundWidth + mRightFocusBoundWidth)
        val focusBoundHeight = (currentViewHeight + mTopFocusBoundWidth + mBottomFocusBoundWidth)
        val focusPositionX = (currentViewPositionX - mLeftFocusBoundWidth)
        val focusPositionY = (currentViewPositionY - mTopFocusBoundWidth)
        mCurrentFocusFrame.reset(
            focusPositionX,
            focusPositionY,
            focusBoundWidth.toFloat(),
            focusBoundHeight.toFloat()
        )
        val scaleValue = if (mScaleValue < 1) {
            // 不画比自己小的焦点
            1f
        } else {
            mScaleValue
        }
        mFocusDrawable?.let {
            canvas.save()
            // Scaling about the frame's top-left corner keeps that corner fixed while the drawable
            // is resized.
            if (scaleValue > 1.0f || w != 1f || h != 1f) {
                canvas.scale(
                    scaleValue + w - 1,
                    scaleValue + h - 1,
                    focusPositionX,
                    focusPositionY
                )
            }
            canvas.translate(focusPositionX, focusPositionY)
            // Bounds are given in design pixels, and the canvas scale brings them back to screen
            // size. With scale 1 and w = 0.667, a 402 px frame gets bounds of 603 and is drawn 402
            // px wide, so the drawable's own borders shrink with the screen.
            it.setBounds(0, 0,
                (focusBoundWidth / w).toInt(),
                (focusBoundHeight / h).toInt())
            it.draw(canvas)
            canvas.restore()
        }
        mCurrentFocusView = currentView
        // The view is drawn a second time on the overlay, enlarged about its centre, so it sits
        // above the frame.
        if (scaleValue > 1.0f) {// 焦点放大效果
            canvas.save()
            canvas.scale(
                scaleValue,
                scaleValue,
                currentViewWidth / 2.0f + currentViewPositionX,
                currentViewHeight / 2.0f + currentViewPositionY
            )
            canvas.translate(currentViewPositionX, currentViewPositionY)
            currentView.draw(canvas)
            canvas.restore()
        }
    }

    // 焦点平移动画
    private fun drawFocusMoveAnim(canvas: Canvas) {
        val currentView = mFocusView!!
        val loc = IntArray(2)
        currentView.getLocationOnScreen(loc)
        val currentViewPositionX = loc[0]
        val currentViewPositionY = loc[1]
        val currentViewWidth = currentView.width
        val currentViewHeight = currentView.height
        // The margins are removed from the start snapshot to recover the view rectangle that the
        // move starts from.
        val focusPositionX = (mAnimationStartFocusFrame.positionX + mLeftFocusBoundWidth)
        val focusPositionY = (mAnimationStartFocusFrame.positionY + mTopFocusBoundWidth)
        val focusBoundWidth = (mAnimationStartFocusFrame.width - mLeftFocusBoundWidth - mRightFocusBoundWidth)
        val focusBoundHeight = (mAnimationStartFocusFrame.height - mTopFocusBoundWidth - mBottomFocusBoundWidth)
        // The zoom grows linearly from 1 to mScaleValue as the move progresses.
        var scaleValue = (mScaleValue - 1f) * mFocusMovePercent + 1
        if (scaleValue < 1) {
            scaleValue = 1f
        }
        // Each edge moves linearly and the margins are added back. Moving from x 100 to 500, at
        // 0.25 the view edge is at 200 and the frame edge at 149 with 51 px margins.
        mCurrentFocusFrame.reset(
            focusPositionX + (currentViewPositionX - focusPositionX) * mFocusMovePercent - mLeftFocusBoundWidth,
            focusPositionY + (currentViewPositionY - focusPositionY) * mFocusMovePercent - mTopFocusBoundWidth,
            (focusBoundWidth + (currentViewWidth - focusBoundWidth) * mFocusMovePercent
            + mLeftFocusBoundWidth + mRightFocusBoundWidth),
            (focusBoundHeight + (currentViewHeight - focusBoundHeight) * mFocusMovePercent
            + mTopFocusBoundWidth + mBottomFocusBoundWidth)
        )
        mFocusDrawable?.let {
            canvas.save()
            if (scaleValue > 1.0f || w != 1f || h != 1f) {
                canvas.scale(
                    scaleValue + w - 1,
                    scaleValue + h - 1,
                    mCurrentFocusFrame.positionX,
                    mCurrentFocusFrame.positionY
                )
            }
            canvas.translate(mCurrentFocusFrame.positionX, mCurrentFocusFrame.positionY)
            it.setBounds(
                0,
                0,
                (mCurrentFocusFrame.width / w).toInt(),
                (mCurrentFocusFrame.height / h).toInt()
            )
            it.draw(canvas)
            canvas.restore()
        }
        // With no zoom, the target view is left to draw itself and only the frame is drawn here.
        if (scaleValue <= 1.0f) {
            return
        }
        canvas.save()
        canvas.scale(
            scaleValue,
            scaleValue,
            currentViewPositionX.toFloat() + currentViewWidth / 2.0f,
            currentViewPositionY + currentViewHeight / 2.0f
        )
        canvas.translate(currentViewPositionX.toFloat(), currentViewPositionY.toFloat())
        currentView.draw(canvas)
        canvas.restore()
    }

    companion object {
        var TAG = "FocusView"
    }
}
