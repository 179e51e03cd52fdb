/*
 * View animation helpers: two scale variants, an endless spin, and a translate that holds its end
 * position, plus a screen-frame lookup and a TextView marquee toggle. The timed helpers take
 * durations in seconds and multiply by 1000 for milliseconds. They clear any running view
 * animation first, and report completion by calling the block with true.
 */
package com.cytavel.launcher.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.apps.Frame

fun View.scaleView(scale: Float){
    // If the view is already at the target scale, both the animation and the tag update are
    // skipped. Only scaleX is compared.
    if (scaleX == scale) return
    // Marks the view as scaling until onAnimationEnd resets the tag to false.
    setTag(R.id.scale_animator_id, true)
    animate().cancel()
    visibility = View.VISIBLE
    animate().scaleX(scale).scaleY(scale)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                setTag(R.id.scale_animator_id, false)
            }
        })
}

/**
 * Scales about the view's centre. For example, a duration of 0.25 gives a 250 ms animation.
 */
fun View.scaleView(startScale:Float, endScale:Float, duration:Float, block:(Boolean) -> Unit){
    clearAnimation()
    val animation =
        ScaleAnimation(
            startScale,endScale, startScale, endScale,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        )
    animation.repeatCount = 0
    animation.duration = (duration * 1000).toLong()
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            clearAnimation()
            block.invoke(true)
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

    })
    startAnimation(animation)
}

fun View.rotateAnimationView(duration: Float, block: (Boolean) -> Unit){
    clearAnimation()
    val animation =
        RotateAnimation(
            0f,
            359f,
            Animation.RELATIVE_TO_SELF,
            //当前view要旋转的中心点X轴，这表示同自身的中心点X轴
            0.5f,
            Animation.RELATIVE_TO_SELF,
            //同上，Y轴以自身的中心点为中心
            0.5f
        )
    animation.duration = (duration * 1000).toLong()
    // Because the animation repeats forever, it never reaches its end on its own.
    animation.repeatCount = Animation.INFINITE //Setting to Infinite
    // Linear timing keeps the spin at a constant speed, with no easing at each turn.
    animation.interpolator = LinearInterpolator()
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            clearAnimation()
            block.invoke(true)
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    })
    startAnimation(animation)
}

fun View.translateAnimation(startX: Float = 0f, endX: Float = 0f,startY: Float = 0f, endY: Float = 0f, duration: Float = 0f, block: ((Boolean) -> Unit)?){
    clearAnimation()
    val animation = TranslateAnimation(startX, endX, startY, endY)
    animation.duration = (duration * 1000).toLong()
    animation.isFillEnabled = true
    // fillAfter keeps the view drawn at the end offset. Only the drawing moves; the view's layout
    // bounds stay where they were.
    animation.fillAfter = true
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // Unlike the other helpers, this one does not clear the animation here, so the fill
            // stays in effect. The block may be null.
            block?.invoke(true)
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    })
    startAnimation(animation)
}

//获取View在屏幕上的位置及宽度、高度.
fun View.getScreenFrame(): Frame {
    val location = IntArray(2)
    getLocationOnScreen(location)
    // Frame receives the left and top screen coordinates in pixels, followed by the view's width
    // and height.
    return Frame(location[0], location[1], width, height)
}

/**
 * JvmName is needed because this getter would otherwise compile to getScreenFrame(View) and clash
 * with the function above.
 */
@get:JvmName("screenFrameOf") val View.screenFrame: Frame get() = getScreenFrame()

fun View.textViewHorseRaceLamp(isRace: Boolean){
    // When isRace is true the text scrolls as a marquee; otherwise overflowing text ends in an
    // ellipsis. A repeat limit of -1 repeats the marquee without end.
    if (this is TextView) {
        (this as TextView).ellipsize = if (isRace) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
        (this as TextView).marqueeRepeatLimit = -1 //无限循环
    }
}
