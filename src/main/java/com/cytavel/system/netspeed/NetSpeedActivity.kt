/*
 * Runs a two-phase network speed test screen, one phase for receive and one for transmit. A button
 * click builds a NetSpeedTask with the read and write URLs and a callback, and that callback
 * drives the dial, the live speed text and the result fields. At the start of each phase a
 * two-stage animation sweeps the dial to a random peak and then to a value taken from the task.
 * While that animation runs, the phase's live speed updates are ignored. On completion the screen
 * shows a loss percentage and a rating chosen from the receive speed, and passes the rating
 * message to the callback stored by newIntent, which must therefore be called before the activity
 * is created.
 */
package com.cytavel.system.netspeed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.cytavel.base.BaseActivity
import com.cytavel.lib.util.NumberUtils
import com.cytavel.lib.util.toHighLight
import com.cytavel.tvcore.R
import kotlin.random.Random

class NetSpeedActivity : BaseActivity() {

    companion object {

        /**
         * Keys for the two URL extras; onCreate falls back to fixed default addresses when either
         * extra is absent or null.
         */
        private const val EXTRA_READ_URL = "read_url"
        private const val EXTRA_WRITE_URL = "write_url"

        /**
         * Held statically because a lambda cannot travel in an Intent. Only one is kept: each
         * newIntent call replaces the previous callback, and onDestroy clears it unless the activity
         * is being recreated or a newer callback has replaced it.
         */
        private var completeCallback: ((state: String) -> Unit)? = null

        @JvmStatic
        fun newIntent(
            context: Context,
            readUrl: String?,
            writeUrl: String?,
            onComplete: ((level: String) -> Unit)?
        ): Intent {
            // Overwrites any callback stored before, including with null; the activity instance
            // created afterwards copies this value into ownCompleteCallback.
            completeCallback = onComplete
            val intent = Intent(context, NetSpeedActivity::class.java)
            intent.putExtra(EXTRA_READ_URL, readUrl)
            intent.putExtra(EXTRA_WRITE_URL, writeUrl)
            return intent
        }

    }

    private lateinit var readUrl: String
    private lateinit var writeUrl: String

    private lateinit var speedDashView: NetSpeedDialView
    private lateinit var realTimeGroupView: View
    private lateinit var realTimeSpeedText: TextView
    private lateinit var realTimeStateText: TextView
    private lateinit var rxResultText: TextView
    private lateinit var rxResultAnimView: VerticalFlowLineView
    private lateinit var txResultText: TextView
    private lateinit var txResultAnimView: VerticalFlowLineView
    private lateinit var lostPkgText: TextView
    private lateinit var buttonGroup: View
    private lateinit var rightButton: TextView
    private lateinit var staticsText: TextView

    /**
     * The current task, if any; each test click releases the previous task before replacing it,
     * and onDestroy releases the last one.
     */
    private var testTask: NetSpeedTask? = null

    /**
     * True from the start of a phase's fake sweep until its last stage ends; while true, that
     * phase's live speed updates are dropped.
     */
    private var isRxAnimating = false
    private var isTxAnimating = false

    /**
     * The most recent animator of each phase, kept so completion and onDestroy can cancel it; the
     * second stage replaces it through onStart.
     */
    private var fakeRxAnim: Animator? = null
    private var fakeTxAnim: Animator? = null
    /**
     * Captured once when the instance is constructed; onDestroy compares it by identity with the
     * companion value to tell whether a newer newIntent call has replaced it.
     */
    private val ownCompleteCallback: ((state: String) -> Unit)? = completeCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readUrl = intent.getStringExtra(EXTRA_READ_URL) ?: "https://file2.speedtest.cn/clients/%E7%BD%91%E9%80%9F%E7%AE%A1%E5%AE%B6%E6%9E%81%E9%80%9F%E7%89%882.3.6_m.apk"
        writeUrl = intent.getStringExtra(EXTRA_WRITE_URL) ?: "https://www.baidu.com/"
        setContentView(R.layout.netspeed_activity)
        speedDashView = findViewById(R.id.speedDashView)
        realTimeGroupView = findViewById(R.id.realTimeGroupView)
        realTimeSpeedText = findViewById(R.id.realTimeSpeedText)
        realTimeStateText = findViewById(R.id.realTimeStateText)
        rxResultText = findViewById(R.id.rxResultText)
        rxResultAnimView = findViewById(R.id.rxResultAnimView)
        txResultText = findViewById(R.id.txResultText)
        txResultAnimView = findViewById(R.id.txResultAnimView)
        lostPkgText = findViewById(R.id.lostPkgText)
        buttonGroup = findViewById(R.id.buttonGroup)
        rightButton = findViewById(R.id.rightBtn)
        rightButton.text = getString(R.string.net_speed_act_st)
        // The start button is given focus so it is the focused control when the screen opens.
        rightButton.requestFocus()
        staticsText = findViewById(R.id.staticsText)

        findViewById<View>(R.id.exitBtn).setOnClickListener {
            finish()
        }
        rightButton.setOnClickListener {
            onTestClick(it)
        }
    }

    /**
     * Animates the dial's speedOnAnimation property, through the setter that ObjectAnimator looks
     * up by that name, from 0 to a random peak over duration ms, and passes each frame value to
     * onUpdate. onStart receives the animator before it starts, so callers can record it and set
     * their flag before the first frame. The returned animator is the first stage only.
     */
    private fun startFakeAnimation(
        view: NetSpeedDialView,
        duration: Long = 2000,
        secondaryAnimEndValue:() -> Float,
        onStart: ((Animator) -> Unit),
        onUpdate: (Animator, Float) -> Unit,
        onComplete: ((Animator) -> Unit)
    ): Animator {

        // The peak is a whole number from 300 to 499 because the upper bound is exclusive; for
        // example, 412 gives a sweep from 0 to 412 over 2000 ms.
        val current = Random.nextInt(300, 500).toFloat()
        val animator = ObjectAnimator.ofFloat(view, "speedOnAnimation", 0f, current)
        animator.duration = duration
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { v ->
            (v.animatedValue as? Float)?.let { onUpdate(animator, it) }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            // ObjectAnimator calls onAnimationEnd after onAnimationCancel, so this flag is what
            // stops a cancelled sweep from chaining into the second stage.
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // With a task present, a second stage runs for 2000 ms from the peak down to the
                // value secondaryAnimEndValue reads at this moment. Without a task, or when the
                // sweep was cancelled, the sequence ends here.
                if (testTask == null || cancelled) {
                    onComplete(animator)
                }else{
                    // The testTask!! inside secondaryAnimEndValue is reached only through this
                    // branch, right after the null check.
                    animateToCurrent(view, current, secondaryAnimEndValue(), 2000, onStart, onUpdate, onComplete)
                }
            }
        })
        onStart(animator)
        animator.start()
        return animator
    }

    /**
     * Second stage: a linear run from the peak to value. Unlike the first stage, it starts before
     * onStart runs and does not tell a cancel apart from a normal end, so a cancel also reports
     * completion and clears the caller's animating flag.
     */
    private fun animateToCurrent(
        view: NetSpeedDialView,
        from: Float,
        value: Float,
        duration: Long,
        onStart: ((Animator) -> Unit),
        onUpdate: (Animator, Float) -> Unit,
        onComplete: ((Animator) -> Unit)
    ) {
        val animator = ObjectAnimator.ofFloat(view, "speedOnAnimation", from, value)
        animator.duration = duration
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { v ->
            (v.animatedValue as? Float)?.let { onUpdate(animator, it) }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onComplete(animator)
            }
        })
        animator.start()
        // Calling onStart here replaces the stored first-stage animator with this one, so a later
        // cancel reaches the stage that is actually running.
        onStart(animator)
    }

    /**
     * Resets the display for a new run: results are cleared and hidden, live speed and loss show
     * dashes, and the button group stays hidden until onSpeedTestComplete shows it again.
     */
    private fun setStartTestState() {
        realTimeGroupView.visibility = View.VISIBLE
        realTimeSpeedText.text = "-"
        rxResultText.visibility = View.INVISIBLE
        rxResultText.text = ""
        rxResultAnimView.visibility = View.INVISIBLE
        txResultText.visibility = View.INVISIBLE
        txResultText.text = ""
        txResultAnimView.visibility = View.INVISIBLE
        lostPkgText.text = "-"
        buttonGroup.visibility = View.GONE
        staticsText.text = ""
    }

    private fun onTestClick(view: View) {
        try {
            // A repeat click releases the earlier task first, so two tasks do not report into the
            // same views.
            testTask?.release()
            val callback = object : NetSpeedTask.Callback {
                override fun onRxSpeedTestStart() {
                    Log.d("NetSpeed", "Callback onRxSpeedTestStart")
                    speedDashView.setHighlightColor(ContextCompat.getColor(speedDashView.context, R.color.netspeed_rx_color))
                    rxResultAnimView.visibility = View.VISIBLE
                    rxResultAnimView.startFlowAnim()
                    // Switches the dial colour, starts the flow line and launches the fake sweep;
                    // its onUpdate writes only the text, because the animator itself moves the
                    // dial.
                    startFakeAnimation(speedDashView, secondaryAnimEndValue = {testTask!!.elapseRxOnce().toFloat()}, onStart = { fakeRxAnim = it; isRxAnimating = true }, onUpdate = { _, value -> realTimeSpeedText.text = "${NumberUtils.toDecimal2(value.toDouble())} Mbps"}, onComplete = { isRxAnimating = false })
                }

                override fun onRxSpeedUpdate(mbps: Double) {
                    Log.d("NetSpeed", "Callback onRxSpeedUpdate")
                    if (isRxAnimating)
                        return // the fake animation drives the display meanwhile
                    setRealTimeSpeed(mbps)
                }

                // Shows the final receive figure, stops the flow line and zeroes the live speed
                // text and dial.
                override fun onRxSpeedTestEnd(mbps: Double) {
                    Log.d("NetSpeed", "Callback onRxSpeedTestEnd")
                    rxResultText.visibility = View.VISIBLE
                    rxResultText.text = NumberUtils.toDecimal2(mbps)
                    rxResultAnimView.visibility = View.GONE
                    rxResultAnimView.stopFlowAnim()
                    setRealTimeSpeed(0.0)
                }

                override fun onTxSpeedTestStart() {
                    Log.d("NetSpeed", "Callback onTxSpeedTestStart")
                    speedDashView.setHighlightColor(ContextCompat.getColor(speedDashView.context, R.color.netspeed_tx_color))
                    txResultAnimView.visibility = View.VISIBLE
                    txResultAnimView.startFlowAnim()
                    startFakeAnimation(speedDashView, secondaryAnimEndValue = {testTask!!.elapseTxOnce().toFloat()}, onStart = { fakeTxAnim = it; isTxAnimating = true }, onUpdate = { _, value -> realTimeSpeedText.text = "${NumberUtils.toDecimal2(value.toDouble())} Mbps"}, onComplete = { isTxAnimating = false })
                }

                override fun onTxSpeedUpdate(mbps: Double) {
                    Log.d("NetSpeed", "Callback onTxSpeedUpdate")
                    if (isTxAnimating)
                        return // the fake animation drives the display meanwhile
                    setRealTimeSpeed(mbps)
                }

                override fun onTxSpeedTestEnd(mbps: Double) {
                    Log.d("NetSpeed", "Callback onTxSpeedTestEnd")
                    txResultText.visibility = View.VISIBLE
                    txResultText.text = NumberUtils.toDecimal2(mbps)
                    txResultAnimView.visibility = View.GONE
                    txResultAnimView.stopFlowAnim()
                    setRealTimeSpeed(0.0)
                }

                // Real updates move both the text and the dial, unlike the fake sweep, which sets
                // only the text.
                private fun setRealTimeSpeed(mbps: Double) {
                    realTimeSpeedText.text = "${NumberUtils.toDecimal2(mbps)} Mbps"
                    speedDashView.setSpeed(mbps.toFloat())
                }

                override fun onSpeedTestComplete(rxMpbs: Double, txMpbs: Double, rxCount: Int, rxFailCount: Int, txCount: Int, txFailCount: Int) {
                    Log.d("NetSpeed", "Callback onSpeedTestComplete")
                    setRealTimeSpeed(0.0)
                    realTimeGroupView.visibility = View.INVISIBLE
                    buttonGroup.visibility = View.VISIBLE
                    rightButton.text = getString(R.string.net_speed_act_rs)
                    // Loss is failures over all attempts across both phases, truncated and shown
                    // as an upper bound; for example, 1 failure in 8 attempts gives 12.5, shown as
                    // <12%.
                    val lostCount = rxFailCount + txFailCount
                    if (lostCount <= 0) {
                        lostPkgText.text = "0%"
                    }else{
                        lostPkgText.text = "<${(lostCount.toFloat()/ (rxCount + txCount) * 100).toInt()}%"
                    }
                    // Any sweep still running is cancelled so it stops overwriting the zeroed
                    // display.
                    fakeRxAnim?.cancel()
                    fakeRxAnim = null
                    fakeTxAnim?.cancel()
                    fakeTxAnim = null
                    // Rating bands use the receive speed alone, each closed below and open above:
                    // 7.3 falls in the band from 5 to under 10, 100 or more reuses the 50-to-100
                    // message with its own text, and anything under 5, or NaN, takes the else
                    // branch.
                    val (message, spannable) = when (rxMpbs) {
                        in 5.0..<10.0 -> getString(R.string.net_speed_state11) to (getString(R.string.net_speed_state21)
                            .toHighLight(Color.parseColor("#FF3D4A"), getString(R.string.net_speed_state11)))
                        in 10.0..<20.0 -> getString(R.string.net_speed_state12) to (getString(R.string.net_speed_state22)
                            .toHighLight(Color.parseColor("#3DD5FF"), getString(R.string.net_speed_state12)))
                        in 20.0..<50.0 -> getString(R.string.net_speed_state13) to (getString(R.string.net_speed_state23)
                            .toHighLight(Color.parseColor("#3DD5FF"), getString(R.string.net_speed_state13)))
                        in 50.0..<100.0 -> getString(R.string.net_speed_state14) to (getString(R.string.net_speed_state24)
                            .toHighLight(Color.parseColor("#3DFF94"), getString(R.string.net_speed_state14)))
                        in 100.0..Double.POSITIVE_INFINITY -> getString(R.string.net_speed_state14) to (getString(R.string.net_speed_state25)
                            .toHighLight(Color.parseColor("#3DFF94"), getString(R.string.net_speed_state25)))
                        else -> getString(R.string.net_speed_state11) to (getString(R.string.net_speed_state26)
                            .toHighLight(Color.parseColor("#FF3D4A"), getString(R.string.net_speed_state26)))
                    }
                    staticsText.text = spannable
                    // The companion callback is invoked, not ownCompleteCallback, so the listener
                    // from whichever newIntent call came last receives the rating message.
                    completeCallback?.invoke(message)
                }
            }
            val task = NetSpeedTask(readUrl = readUrl, writeUrl = writeUrl, callback = callback)
            testTask = task
            // launchWhenResumed runs the reset and task start only once the activity is at least
            // resumed.
            lifecycleScope.launchWhenResumed {
                setStartTestState()
                task.start()
            }
        }catch (e: Throwable){
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        if (!isChangingConfigurations && completeCallback === ownCompleteCallback) {
            completeCallback = null
        }
        // Release and cancel are wrapped separately, so a failure in one still lets the other run,
        // and super.onDestroy is reached either way.
        try {
            testTask?.release()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        try {
            fakeRxAnim?.cancel()
            fakeTxAnim?.cancel()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        super.onDestroy()
    }
}
