/*
 * Draws a speed gauge: a track arc, a highlighted arc with an inner radial glow, nine scale labels
 * and a rotated pointer bitmap. setSpeed stores the value and requests a redraw. onDraw maps the
 * speed to an angle once through a piecewise-linear scale and passes that angle to the arc, label
 * and pointer drawing steps in that order. onMeasure fixes the square size, radius, stroke width
 * and center that the drawing steps read. The cached gradient shader is dropped whenever the
 * center or highlight color changes and is rebuilt lazily on the next draw.
 */
package com.cytavel.system.netspeed

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import com.cytavel.tvcore.R
import com.velnera.uicompat.scale.ScaleCalculator

class NetSpeedDialView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private val mPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    private val mGradientPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    private val mTextPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val mTempRectF = RectF()
    private val mTempPoint = floatArrayOf(0f, 0f)
    private val mPortion = 4
    private val mTempPaint = Paint()
    private val mTempTextRect = Rect()
    private val mPointerMatrix = Matrix()

    //Paint param
    private val mExpectRadius: Int //设计师设计的尺寸
    private val mExpectStrokeSize: Int //设计师设计的尺寸
    /**
     * Inset of the label ring from the outer radius, set in onMeasure as stroke width plus 8 dp.
     */
    private var mScaleTextOffset: Int = 0
    private var mStrokeSize: Int = 0
    private var mScaleTextColor: Int
    private var mScaleTextSize: Float
    private var mStrokeColor: Int
    private var mHighlightColor: Int
    private var mRadius: Int = 0
    private var mCenterX: Float = 0f
    private var mCenterY: Float = 0f
    private val mStartAngle: Int
    private val mSweepAngle: Int
    /**
     * Each pair of neighbouring labels spans one equal angular section, and
     * calculateRelativeAngleWithValue hard-codes these same values as its breakpoints.
     */
    private val mTexts: Array<String>
    /**
     * Eight sections for nine labels.
     */
    private val mSection: Int
    /**
     * Depends on the center, radius, stroke and highlight color, so it is nulled when these change
     * and rebuilt in drawArcStroke.
     */
    private var mGradientShader: Shader? = null

    private val mPointerBmp: Bitmap
    private var mSpeed = 0f

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.NetSpeedDialView)
        // A quarter of the screen width serves as the default radius, and one twelfth of it as the
        // default stroke.
        val mDefaultWidth = Resources.getSystem().displayMetrics.widthPixels / 4

        mExpectRadius = ScaleCalculator.getInstance()
                .scaleWidth(array.getDimensionPixelSize(R.styleable.NetSpeedDialView_dialRadius, mDefaultWidth))

        mExpectStrokeSize = if (array.hasValue(R.styleable.NetSpeedDialView_strokeSize))
            ScaleCalculator.getInstance()
                    .scaleWidth(array.getDimensionPixelSize(R.styleable.NetSpeedDialView_strokeSize, 0))
        else mDefaultWidth / 12

        mScaleTextColor = array.getColor(R.styleable.NetSpeedDialView_scaleTextColor, Color.argb((255 * .7).toInt(), 255, 255, 255))
        mScaleTextSize = ScaleCalculator.getInstance()
                .scaleTextSize(array.getDimension(R.styleable.NetSpeedDialView_scaleTextSize, 28f))
        mStrokeColor = array.getColor(R.styleable.NetSpeedDialView_strokeColor, Color.argb((255 * .1).toInt(), 255, 255, 255))
        mHighlightColor = array.getColor(R.styleable.NetSpeedDialView_highlightColor, Color.parseColor("#3DFF94"))
        // Canvas angles run clockwise from the positive x axis, so the defaults start at the 9
        // o'clock position and sweep over the top to 3 o'clock.
        mStartAngle = array.getInt(R.styleable.NetSpeedDialView_startAngle, -180)
        mSweepAngle = array.getInt(R.styleable.NetSpeedDialView_sweepAngle, 180)
        //Scale texts
        mTexts = arrayOf("0", "5", "10", "25", "50", "100", "150", "300", "500")
        mSection = mTexts.size - 1
        array.recycle()

        // The drawable must be a BitmapDrawable, or this cast throws.
        mPointerBmp = (context.resources.getDrawable(R.drawable.netspeed_pointer) as BitmapDrawable).bitmap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The wanted width is the padded design diameter. Only the width spec is consulted, and
        // the view is always made square.
        val expectSize = paddingLeft + mExpectRadius * 2 + paddingRight
        val size = View.resolveSize(expectSize, widthMeasureSpec)
        mRadius = size / 2
        // The stroke keeps its ratio to the design size. For example, an expected width of 400
        // resolved to 300 turns a 33 px stroke into 24 px.
        mStrokeSize = (size * 1.0 / expectSize * mExpectStrokeSize).toInt()
        setMeasuredDimension(size, size)

        val preCenterX = mCenterX
        val preCenterY = mCenterY
        mCenterX = measuredWidth / 2f
        // Equal to the X center because the view is square.
        mCenterY = mCenterX
        mScaleTextOffset = mStrokeSize + 8.toPx()

        // The shader is built around the old center, so a moved center forces it to be rebuilt.
        if (Math.abs(preCenterX - mCenterX) >= 1e-10 || Math.abs(preCenterY - mCenterY) >= 1e-10) {
            mGradientShader = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The angle is computed once so all three layers agree. The pointer is drawn last so it
        // sits on top.
        calculateRelativeAngleWithValue(mSpeed).let {
            drawArcStroke(canvas, it)
            drawScaleText(canvas, it)
            drawPointer(canvas, it)
        }
    }

    fun setSpeed(value: Float) {
        val preSpeed = mSpeed
        mSpeed = value

        // mSpeed is still stored, but a change below 1e-10 skips the redraw.
        if (Math.abs(preSpeed - mSpeed) < 1e-10) return

        invalidate()
    }

    fun setSpeedOnAnimation(value: Float) {
        val preSpeed = mSpeed
        mSpeed = value

        if (Math.abs(preSpeed - mSpeed) < 1e-10) return

        // Schedules the redraw for the next animation frame instead of invalidating at once.
        postInvalidateOnAnimation()
    }

    fun setHighlightColor(color: Int) {
        if (mHighlightColor == color) return

        mHighlightColor = color
        // The cached gradient holds the old color.
        mGradientShader = null

        invalidate()
    }

    /**
     * 绘制指针
     * @param canvas Canvas
     */
    private fun drawPointer(canvas: Canvas, currentRelateAngle: Float) {
        mPointerMatrix.reset()
        // The bitmap's left edge starts at the center and is centered vertically on it, so
        // unrotated it points along 0°, to the right.
        mPointerMatrix.postTranslate(mCenterX, mCenterY - mPointerBmp.height / 2f)
        // Rotating about the center by the absolute angle aims it. At speed 0 with the defaults
        // this is -180°, pointing left.
        mPointerMatrix.postRotate(currentRelateAngle + mStartAngle, mCenterX, mCenterY)
        canvas.drawBitmap(mPointerBmp, mPointerMatrix, mPaint)
    }

    /**
     * 绘制刻度文字
     * @param canvas Canvas
     */
    private fun drawScaleText(canvas: Canvas, currentRelateAngle: Float) {
        val highlightAngle = currentRelateAngle + mStartAngle
        mTextPaint.textSize = mScaleTextSize
        val degreePerSection = getDegreePerSection()

        for (i in 0..mSection) {
            val scaleTextCenterAngle = mStartAngle + i * degreePerSection
            // A label is highlighted once the pointer has reached its angle. Requiring a positive
            // angle keeps even the "0" label plain at speed 0.
            if (scaleTextCenterAngle <= highlightAngle && currentRelateAngle > 0)
                mTextPaint.color = mHighlightColor else mTextPaint.color = mScaleTextColor
            // Writes into the shared mTempPoint, so point is overwritten on each iteration.
            val point = getCoordinatePoint(mRadius - mScaleTextOffset, scaleTextCenterAngle, mTempPoint)

            // Kotlin's % keeps the sign. With the default -180° start, every label angle except
            // the last (0°) is negative, so only that label is right-aligned and the rest are
            // centered.
            when ((scaleTextCenterAngle % 360).toDouble()) {
                in 135.0..225.0 -> mTextPaint.textAlign = Paint.Align.LEFT
                in 0.0..45.0, in 315.0..360.0 -> mTextPaint.textAlign = Paint.Align.RIGHT
                else -> mTextPaint.textAlign = Paint.Align.CENTER
            }

            mTextPaint.getTextBounds(mTexts[i], 0, mTexts[i].length, mTempTextRect)
            val textHeight = mTempTextRect.height()
            val textWidth = mTempTextRect.width()

            // Labels 2 through 6 drop a full text height below their point. Labels 3 and 5 also
            // shift half a width toward the center. The end labels drop half a height.
            when (i) {
                in 2..mSection - 2 ->
                    when (i) {
                        3 -> canvas.drawText(mTexts[i], point[0] + textWidth / 2, point[1] + textHeight, mTextPaint)
                        mSection - 3 -> canvas.drawText(mTexts[i], point[0] - textWidth / 2, point[1] + textHeight, mTextPaint)
                        else -> canvas.drawText(mTexts[i], point[0], point[1] + textHeight, mTextPaint)
                    }
                mSection - 1 -> canvas.drawText(mTexts[i], point[0], point[1] + textHeight / 2, mTextPaint)
                else -> canvas.drawText(mTexts[i], point[0], point[1] + textHeight / 2, mTextPaint)
            }

            if (i == mSection) break
        }
    }

    /**
     * 绘制带高亮进度的圆弧
     * @param canvas Canvas 画布
     */
    private fun drawArcStroke(canvas: Canvas, currentRelateAngle: Float) {
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = mStrokeSize.toFloat()
        mPaint.color = mStrokeColor

        // The first inset is half the stroke, so the stroke stays inside the padding. The full
        // sweep is drawn in the track color, then the highlighted portion over it.
        var offset = mStrokeSize / 2f
        mTempRectF.set(paddingLeft + offset, paddingTop + offset,
                width - paddingRight - offset, height - paddingBottom - offset)
        canvas.drawArc(mTempRectF, mStartAngle.toFloat(), mSweepAngle.toFloat(), false, mPaint)
        mPaint.color = mHighlightColor
        canvas.drawArc(mTempRectF, mStartAngle.toFloat(), currentRelateAngle, false, mPaint)

        //高亮圆弧
        offset = mStrokeSize / 2f + mStrokeSize
        mTempRectF.set(paddingLeft + offset, paddingTop + offset,
                width - paddingRight - offset, height - paddingBottom - offset)
        // Reads the stroke width set above from mStrokeSize, so it must come after that
        // assignment.
        val gradientWidth = mPaint.strokeWidth * 1.8f
        if (mGradientShader == null) {
            val endColor = Color.argb((255 * .24).toInt(), Color.red(mHighlightColor), Color.green(mHighlightColor), Color.blue(mHighlightColor))
            // The gradient is transparent from the center until gradientWidth short of its radius,
            // then fades to the highlight color at 24% alpha. For example, radius 150 with stroke
            // 24 gives a radius of 126 and a stop at 1 − 43.2/126 ≈ 0.66.
            mGradientShader = RadialGradient(mCenterX, mCenterY,
                    mRadius - mPaint.strokeWidth,
                    intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, endColor),
                    floatArrayOf(0F, 1f - gradientWidth / (mRadius - mPaint.strokeWidth), 1f),
                    Shader.TileMode.CLAMP)
            mGradientPaint.shader = mGradientShader
        }
        mGradientPaint.strokeWidth = gradientWidth
        canvas.drawArc(mTempRectF, mStartAngle.toFloat(), currentRelateAngle, false, mGradientPaint)
    }

    /**
     * 计算极坐标
     * @param length 长度
     * @param theta 角度
     * @return 直角坐标系坐标
     */
    private fun getCoordinatePoint(length: Int, theta: Float): FloatArray {
        return getCoordinatePoint(length, theta, FloatArray(2))
    }

    /**
     * Converts polar to view coordinates with y growing downward, so an angle of 90° points down.
     * The branches all amount to the center plus cos and sin of theta, and negative angles take
     * the first branch. For example, -90° with length 100 and center (150,150) gives (150,50).
     */
    private fun getCoordinatePoint(length: Int, theta: Float, point: FloatArray): FloatArray {
        val radian = Math.toRadians(theta.toDouble())
        when {
            theta < 90 -> {
                point[0] = (mCenterX + Math.cos(radian) * length).toFloat()
                point[1] = (mCenterY + Math.sin(radian) * length).toFloat()
            }
            theta == 90f -> {
                point[0] = mCenterX
                point[1] = mCenterY + length
            }
            theta > 90 && theta < 180 -> {
                val r0 = Math.toRadians(180.0 - theta)
                point[0] = (mCenterX - Math.cos(r0) * length).toFloat()
                point[1] = (mCenterY + Math.sin(r0) * length).toFloat()
            }
            theta == 180f -> {
                point[0] = mCenterX - length
                point[1] = mCenterY
            }
            theta > 180 && theta < 270 -> {
                val r0 = Math.toRadians(theta - 180.0)
                point[0] = (mCenterX - Math.cos(r0) * length).toFloat()
                point[1] = (mCenterY - Math.sin(r0) * length).toFloat()
            }
            theta == 270f -> {
                point[0] = mCenterX
                point[1] = mCenterY - length
            }
            else -> {
                val r0 = Math.toRadians(360.0 - theta)
                point[0] = (mCenterX + Math.cos(r0) * length).toFloat()
                point[1] = (mCenterY - Math.sin(r0) * length).toFloat()
            }
        }
        return point
    }

    /**
     * 获取刻度平均每度占的部分
     * @return 单独角度刻度占的角度 °
     */
    private fun getDegreePerSection() = 1f * mSweepAngle / mSection

    /**
     * 根据相应数据刻度提供的数据转化为对应的相对角度
     * @param value 数值
     * @return 相对0°的相对角度
     */
    private fun calculateRelativeAngleWithValue(value: Float): Float {
        // Each branch covers one label interval and interpolates linearly inside it. For example,
        // 75 falls between 50 and 100: 4 × 22.5 + (25/50) × 22.5 = 101.25°. Values above 500 are
        // capped at the full sweep. The divisors must match the label gaps in mTexts.
        val degreePerSection = getDegreePerSection()
        return when {
            value > 300 -> (mSection - 1) * degreePerSection + (value.coerceAtMost(500f) - 300) / 200 * degreePerSection
            value > 150 -> (mSection - 2) * degreePerSection + (value - 150) / 150 * degreePerSection
            value > 100 -> (mSection - 3) * degreePerSection + (value - 100) / 50 * degreePerSection
            value > 50 -> (mSection - 4) * degreePerSection + (value - 50) / 50 * degreePerSection
            value > 25 -> (mSection - 5) * degreePerSection + (value - 25) / 25 * degreePerSection
            value > 10 -> (mSection - 6) * degreePerSection + (value - 10) / 15 * degreePerSection
            value > 5 -> (mSection - 7) * degreePerSection + (value - 5) / 5 * degreePerSection
            else -> value / 5 * degreePerSection
        }
    }

    /**
     * Converts dp to px with the system display metrics and truncates toward zero.
     */
    private fun Int.toPx(): Int {
        val metrics = Resources.getSystem().displayMetrics
        val value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), metrics)
        return value.toInt()
    }
}
