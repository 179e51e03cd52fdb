/*
 * Runs a step-by-step network diagnosis screen: router, then DNS, then server, each checked in
 * turn inside a coroutine launched from this activity. While a stage runs, its loading view sweeps
 * sideways and a status spinner turns. When the stage ends, it shows a success or error icon. Each
 * stage shares the same two animation objects. stopCheck ends every run, whether it passed or
 * failed, and brings back the navigation buttons. Retry must call reset before startCheck, so the
 * icons and backgrounds from the last run are cleared first.
 */
package com.cytavel.launcher.detect

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.base.CoroutineActivity
import com.velnera.uicompat.scale.ScaleCalculator
import kotlinx.coroutines.launch

class NetworkDetectActivity : CoroutineActivity() {
    private val btn_back by lazy { findViewById<View>(R.id.btn_back) }
    private val btn_retry by lazy { findViewById<View>(R.id.btn_retry) }
    private val v_ret by lazy { findViewById<View>(R.id.v_ret) }
    private val tv_ret by lazy { findViewById<TextView>(R.id.tv_ret) }
    private val ll_ret by lazy { findViewById<View>(R.id.ll_ret) }
    private val v_router by lazy { findViewById<View>(R.id.v_router) }
    private val v_router_loading by lazy { findViewById<View>(R.id.v_router_loading) }
    private val v_router_ret by lazy { findViewById<View>(R.id.v_router_ret) }
    private val v_dns by lazy { findViewById<View>(R.id.v_dns) }
    private val v_dns_loading by lazy { findViewById<View>(R.id.v_dns_loading) }
    private val v_dns_ret by lazy { findViewById<View>(R.id.v_dns_ret) }
    private val v_server by lazy { findViewById<View>(R.id.v_server) }
    private val v_server_loading by lazy { findViewById<View>(R.id.v_server_loading) }
    private val v_server_ret by lazy { findViewById<View>(R.id.v_server_ret) }

    /**
     * Computed once, when the activity object is built. The sweep goes from -translateX to
     * +translateX, so if this came out as 90 px the bar would travel 180 px every 800 ms.
     */
    private val translateX = ScaleCalculator.getInstance().scaleWidth(90)
    private val animationDuration = 800L
    /**
     * A single instance is shared by all three loading views. Each stage clears its own view's
     * animation before the next stage starts it on the next view.
     */
    private val translateAnimation =
        TranslateAnimation(-translateX.toFloat(), translateX.toFloat(), 0f, 0f).apply {
            duration = animationDuration
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
    /**
     * Pivots on the view's centre and turns 360 degrees every 800 ms. It repeats until stopCheck
     * clears it.
     */
    private val rotateAnimation =
        RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            duration = animationDuration
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_detect)

        btn_back.setOnClickListener {
            Tracker.onClick(it)
            finish()
        }

        // reset comes first so the previous run's result icons and checked backgrounds are gone
        // before the new run draws its own.
        btn_retry.setOnClickListener {
            Tracker.onClick(it)
            reset()
            startCheck()
        }
        startCheck()
    }


    // Runs router, DNS and server checks in order, stopping at the first failure
    private fun startCheck() = launch {
        // The spinner and its status text stand for the whole run. They are only turned off in
        // stopCheck.
        v_ret.visibility = View.VISIBLE
        v_ret.startAnimation(rotateAnimation)
        tv_ret.setText(R.string.network_router_checking)

        ll_ret.visibility = View.VISIBLE

        v_router_loading.startAnimation(translateAnimation)
        v_router_loading.visibility = View.VISIBLE

        // Of the three checks, only the router check is handed the application context.
        val routerOk = NetworkDetectUtil.testRouter(App.getInstance())
        // Clearing the animation stops the sweep but leaves the loading view visible. Only reset
        // hides it again.
        v_router_loading.clearAnimation()
        v_router_ret.visibility = View.VISIBLE
        if (routerOk) {
            v_router_ret.setBackgroundResource(R.drawable.ic_network_success)
            v_router.setBackgroundResource(R.drawable.ic_network_router_checked)
        } else {
            v_router_ret.setBackgroundResource(R.drawable.ic_network_error)
            tv_ret.setText(R.string.network_router_error)
            // stopCheck has to run before the early return. Otherwise the spinner would keep
            // turning and the buttons hidden by reset would never come back.
            stopCheck()
            return@launch
        }

        tv_ret.setText(R.string.network_dns_checking)
        v_dns_loading.startAnimation(translateAnimation)
        v_dns_loading.visibility = View.VISIBLE
        val dnsOk = NetworkDetectUtil.testDNS()
        v_dns_loading.clearAnimation()
        v_dns_ret.visibility = View.VISIBLE
        if (dnsOk) {
            v_dns_ret.setBackgroundResource(R.drawable.ic_network_success)
            v_dns.setBackgroundResource(R.drawable.ic_network_dns_checked)
        } else {
            v_dns_ret.setBackgroundResource(R.drawable.ic_network_error)
            tv_ret.setText(R.string.network_dns_error)
            stopCheck()
            return@launch
        }

        tv_ret.setText(R.string.network_server_checking)
        v_server_loading.startAnimation(translateAnimation)
        v_server_loading.visibility = View.VISIBLE
        val serverOk = NetworkDetectUtil.testServer()
        v_server_loading.clearAnimation()
        v_server_ret.visibility = View.VISIBLE
        if (serverOk) {
            v_server_ret.setBackgroundResource(R.drawable.ic_network_success)
            v_server.setBackgroundResource(R.drawable.ic_network_server_checked)
            // The overall success text is set only here, after all three checks have passed.
            tv_ret.setText(R.string.network_detect_success)
        } else {
            v_server_ret.setBackgroundResource(R.drawable.ic_network_error)
            tv_ret.setText(R.string.network_server_error)
        }
        // Runs whether the server check passed or failed. The earlier stages call it on their own
        // failure paths.
        stopCheck()
    }

    private fun stopCheck() {
        v_ret.clearAnimation()
        v_ret.visibility = View.GONE
        btn_back.visibility = View.VISIBLE
        btn_retry.visibility = View.VISIBLE
        // Gives focus to the back button, first through normal focus and then through
        // requestFocusFromTouch, which also takes the view out of touch mode so the focus shows.
        btn_back.requestFocus()
        btn_back.requestFocusFromTouch()
    }


    private fun reset() {
        // Puts the views back to the state before any check ran. tv_ret and v_ret are left alone
        // because startCheck sets them again at its start.
        v_router.setBackgroundResource(R.drawable.ic_network_router_uncheck)
        v_dns.setBackgroundResource(R.drawable.ic_network_dns_uncheck)
        v_server.setBackgroundResource(R.drawable.ic_network_server_uncheck)

        v_router_ret.visibility = View.GONE
        v_dns_ret.visibility = View.GONE
        v_server_ret.visibility = View.GONE

        v_router_loading.visibility = View.GONE
        v_dns_loading.visibility = View.GONE
        v_server_loading.visibility = View.GONE

        ll_ret.visibility = View.GONE
        btn_back.visibility = View.GONE
        btn_retry.visibility = View.GONE
    }
}
