/*
 * Draws a circular progress ring, optionally with a percentage label, sized to 200dp unless the
 * layout dictates otherwise. Callers configure it through chained setters, then feed values via
 * setProgress or showAnimation. Each draw turns progress into a ratio of the max and sweeps that
 * fraction of a full turn from the top. The stored animator drives setProgress on every frame. The
 * width and height kept by onMeasure are reused by drawArc as the ring's bounds.
 */
package com.cytavel.launcher.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressView extends View {
    /**
     * Last measured size in pixels, set in onMeasure and read in drawArc to bound the ring; both
     * stay 0 until the first measure.
     */
    private int width;
    private int height;
    private Paint mPaint;
    private Paint mTextPaint;



    //////////////////////////progress配置


    private float mMax;
    private float mMin;
    /**
     * Current value drawn by the ring; it is divided by mMax in getRatio, so with max 60 a
     * progress of 15 fills a quarter turn.
     */
    private float mProgress = 0;


    ///////////////////////////////绘制


    //间距
    private int mSpaceMargin;

    //线的宽度
    private int mStrokeWidth = 4;
    //进度条颜色
    private int mStrokeProgressColor = 0xff4feaac;
    //默认颜色
    private int mStrokeDefaultColor = 0xffc8c8c8;
    //内部颜色
    private int mStrokeInnerColor = 0xff8ab8a6;
    //起始角度
    private final int mStartAngle = 270;
    //扫过角度
    private final int mSweepAngle = 360;

    //变化顺时针
    private int mDirection = 1;
    private boolean isCapRound = true;

    //是否顺时针
    private boolean mClockwise = false;
    //是否显示文字
    private boolean mIsShowText = false;

    /**
     * Holds only the latest run started by showAnimation, kept so it can be cancelled, paused and
     * resumed.
     */
    private ValueAnimator mAnimator;




    /////////////////////////////构造函数

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The ring paint is reset on each drawArc, so only the text paint gets lasting setup here: a
     * 50px red stroked font.
     */
    private void init(Context context, AttributeSet attrs) {
        mPaint = new Paint();
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        //使用dither，可以让高精度的色彩（抖动）绘制到低精度的屏幕上，可以在视觉上增强效果
        mTextPaint.setDither(true);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(50);
        mTextPaint.setColor(Color.RED);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fallback size of 200dp in pixels, for example 400px at density 2.
        int deftault = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getDisplayMetrics());
        width = measureHandler(widthMeasureSpec, deftault);
        height = measureHandler(heightMeasureSpec, deftault);
        setMeasuredDimension(width, height);
    }

    /**
     * Picks a size from one measure spec: EXACTLY uses the given size, AT_MOST caps the default at
     * it (a limit of 300 with a default of 400 gives 300), and UNSPECIFIED keeps the default.
     */
    private int measureHandler(int measureSpec, int defaultValue) {
        int result = defaultValue;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(defaultValue, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画进度环
        drawArc(canvas);
        drawText(canvas);

    }

    private void drawArc(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mStrokeDefaultColor);
        // Ring bounds are inset by mSpaceMargin on every side of the measured area, and the stroke
        // is centred on this oval.
        RectF rectF = new RectF(mSpaceMargin, mSpaceMargin, (width - mSpaceMargin), (height - mSpaceMargin));

        if (isCapRound) {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStrokeProgressColor);
        // Angle 270 is the top of the circle. The sweep is 360 times the ratio, so a ratio of 0.25
        // draws 90 degrees clockwise, while a negative direction makes the sweep negative and
        // draws the other way.
        canvas.drawArc(rectF, mStartAngle, mSweepAngle * getRatio(), false, mPaint);




    }

    /**
     * 绘制文字
     *
     * @param canvas
     */
    private void drawText(Canvas canvas) {
        if (!mIsShowText) return;

        // The label shows the ratio as a percentage with one decimal, so a ratio of 0.25 gives
        // 25.0 followed by a percent sign.
        String content = "已经专注 " + String.format("%2.1f", (getRatio() * 100)) + "%";
        canvas.save();
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(content, 0, content.length(), bounds);
        Paint.FontMetricsInt fontMetrics = mTextPaint.getFontMetricsInt();
        int height = fontMetrics.bottom - fontMetrics.top;
        int offset = height / 2 - fontMetrics.bottom;
        // The baseline works out to half the measured height plus the font's bottom metric: with
        // top -40, bottom 10 and height 200, a line height of 50 and an offset of 15 give
        // (200+50)/2-15 = 110.
        int baseLine = (getMeasuredHeight() + height) / 2 - offset;
        canvas.drawText(content, (getMeasuredWidth() - bounds.width()) / 2, baseLine, mTextPaint);
        canvas.restore();
    }

    public void showAnimation(float time) {
        // Progress runs from time + 1 down to time over one minute, updated every frame. The
        // animator replaces any earlier run and is paused while the view is detached.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat((time + 1) * 1.f, time * 1.f);
        mAnimator = animator;
        animator.setDuration(60 * 1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAnimator != null) {
            mAnimator.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.pause();
        }
    }

    //////////////////////////////Public Member/////////////////////////////
    public void setProgress(float mProgress) {
        this.mProgress = mProgress;
        // Any value is stored, but only non-negative ones trigger a redraw; a negative value
        // appears at the next redraw caused by something else.
        if (mProgress >= 0) {
            invalidate();
        }
    }

    /**
     * Ratio is signed progress over max, and setClockwise(true) flips the sign through mDirection.
     */
    private float getRatio() {
        return (mDirection * mProgress) * 1.0f / mMax;
    }

    /**
     * Setters return this so configuration can be chained before the first draw; none of them
     * redraw by themselves.
     */
    public CircleProgressView setMax(float max) {
        mMax = max;
        return this;
    }

    public float getMax() {
        return mMax;
    }

    public CircleProgressView setMin(float min) {
        mMin = min;
        return this;
    }

    public float getMin() {
        return mMin;
    }

    /**
     * 是否是顺时针方向
     *
     * @param clockwise
     * @return
     */
    public CircleProgressView setClockwise(boolean clockwise) {
        mClockwise = clockwise;
        // True reverses the direction; false restores the default direction.
        mDirection = clockwise ? -1 : 1;
        return this;
    }

    public CircleProgressView setSpaceMargin(int margin) {
        mSpaceMargin = margin;
        return this;
    }

    public CircleProgressView setCapRound(boolean isCapRound) {
        this.isCapRound = isCapRound;
        return this;
    }

    public CircleProgressView setStrokeDefaultColor(int color) {
        mStrokeDefaultColor = color;
        return this;
    }

    public CircleProgressView setStrokeInnerColor(int color) {
        mStrokeInnerColor = color;
        return this;
    }

    public CircleProgressView setStrokeProgressColor(int color) {
        mStrokeProgressColor = color;
        return this;
    }

    public CircleProgressView setStrokeWidth(int width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleProgressView setShowText(boolean isShow) {
        mIsShowText = isShow;
        return this;
    }
}
