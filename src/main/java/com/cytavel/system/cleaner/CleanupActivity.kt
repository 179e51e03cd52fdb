/*
 * Runs a scan-then-clean flow over three CleanPoint groups built from MemoryCleaner,
 * AppRubbishCleaner and AppCacheCleaner, with a DividerRow after each group, all shown in one
 * RecyclerView. onCreate builds cleanAccessPoints, binds it to the list and starts the scan on its
 * own. The clean button starts the clean. Both flows move the screen through setUiStatus: 2 while
 * scanning, 3 for scan results, 1 while cleaning and 4 when complete. Scanning and cleaning share
 * one looping animator, which resetScanningAnimState stops and clears. The static completeCallback
 * set by newIntent is invoked whenever state 4 is reached.
 */
package com.cytavel.system.cleaner

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.TextView

import androidx.leanback.widget.DividerRow
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.cytavel.base.BaseActivity
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.brv.leanback.getRval
import com.cytavel.lib.brv.leanback.rval
import com.cytavel.lib.widget.text.AbsoluteSizeCenterVerticalSpan
import com.cytavel.system.toStorageSizeFormatSafely
import com.cytavel.tvcore.R
import com.cytavel.tvcore.ext.toast
import com.velnera.uicompat.scale.ScaleCalculator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CleanupActivity : BaseActivity() {

    private lateinit var listView: RecyclerView

    private lateinit var completeContainer: View
    private lateinit var completeBtn: View

    private lateinit var loadingContainer: View
    private lateinit var loadingTitleView: TextView
    private lateinit var loadingScanView: View
    private lateinit var loadingScanPoint1View: View
    private lateinit var loadingScanPoint2View: View
    /**
     * Holds the AnimatorSet from scanningAnimator while a scan or clean is shown; null otherwise,
     * since resetScanningAnimState always clears it.
     */
    private var loadingAnimator: Animator? = null
    private lateinit var contentContainer: View
    private lateinit var statText: TextView
    private lateinit var cleanBtn: View

    /**
     * Stays 0 until the first setUiStatus call; afterwards it holds 1 to 4, and onBackPressed only
     * checks for 4.
     */
    private var currentUiStatus: Int = 0

    /**
     * Starts at 0, so the first back press is always more than 5000 ms after it and shows the
     * toast.
     */
    private var lastBackKeyTime: Long = 0
    /**
     * Captures the companion callback when the activity is constructed, so onDestroy can tell by
     * identity whether a later newIntent has replaced it.
     */
    private val ownCompleteCallback: (() -> Unit)? = completeCallback
    /**
     * Mixes CleanPoint and DividerRow items in display order, which is why every pass over the
     * groups uses filterIsInstance<CleanPoint>.
     */
    private val cleanAccessPoints = mutableListOf<Any>()

    /**
     * Shared by all three CleanPoints; it maps the reporting point to its adapter position and
     * refreshes only that row when it can.
     */
    private val cleanStatusChangedCallback: CleanPoint.OnCleanStatusChangeListener =
        object : CleanPoint.OnCleanStatusChangeListener {
            override fun onCleanStatusChanged(point: CleanPoint, prvState: Int) {
                // A status change reuses the selection refresh; prvState is not used.
                onSelectStateChanged(point)
            }

            override fun onSelectStateChanged(point: CleanPoint) {
                val rval = listView.getRval()
                val index = rval.indexOf(point)
                if (index >= 0) {
                    // A non-null payload makes RecyclerView hand it to the payload-aware bind
                    // instead of a plain full rebind.
                    rval.notifyItemChanged(index, Unit)
                } else {
                    // indexOf returned -1, so every row is refreshed as a fallback.
                    rval.notifyItemRangeChanged(0, rval.itemCount)
                }
            }

            override fun onSelectStateChanged(point: CleanPoint, child: CleanPointCeil) {
                val rval = listView.getRval()
                val index = rval.indexOf(point)
                if (index >= 0) {
                    // The changed child is passed as the payload so the bind can tell which child
                    // row changed.
                    rval.notifyItemChanged(index, child)
                } else {
                    rval.notifyItemRangeChanged(0, rval.itemCount)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cleanup_activity)
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(
            ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
                // Tag "CleanUp" differs only in case from the second listener's "Cleanup".
                Log.d("CleanUp", "onCreate: oldFocus=$oldFocus newFocus=$newFocus")
            }
        )

        // Each run block keeps its title and processor local; this first group starts unselected
        // while the other two start selected.
        run {
            val title = resources.getString(R.string.deep_clean_rpr)
            val processor = MemoryCleaner.create(this)
            cleanAccessPoints += CleanPoint(
                name = title,
                cleaner = processor,
                callback = cleanStatusChangedCallback,
                isSelected = false,
                displayChildren = true
            )
        }

        cleanAccessPoints += DividerRow()

        run {
            val title = resources.getString(R.string.deep_clean_syc)
            val processor = AppRubbishCleaner(this, emptyList())
            cleanAccessPoints += CleanPoint(
                name = title,
                cleaner = processor,
                callback = cleanStatusChangedCallback,
                isSelected = true,
                displayChildren = true
            )
        }

        cleanAccessPoints += DividerRow()

        run {
            val title = resources.getString(R.string.deep_clean_sofc)
            val processor = AppCacheCleaner(this, emptyList())
            cleanAccessPoints += CleanPoint(
                name = title,
                cleaner = processor,
                callback = cleanStatusChangedCallback,
                isSelected = true,
                displayChildren = true
            )
        }

        cleanAccessPoints += DividerRow()

        listView = findViewById(R.id.listView)
        completeContainer = findViewById(R.id.completeContainer)
        loadingContainer = findViewById(R.id.loadingContainer)
        loadingTitleView = findViewById(R.id.loadingTitleView)
        loadingScanView = findViewById(R.id.loadingScanView)
        loadingScanPoint1View = findViewById(R.id.loadingPoint1View)
        loadingScanPoint2View = findViewById(R.id.loadingPoint2View)
        contentContainer = findViewById(R.id.contentContainer)
        statText = findViewById(R.id.statText)

        setupListView()

        // Runs after setupListView, so the items reach the list once rval has configured it with
        // ListViewSetup.
        listView.getRval().setItems(cleanAccessPoints)

        cleanBtn = findViewById<Button>(R.id.cleanBtn)
        cleanBtn.setOnClickListener {
            Tracker.onClick(it)
            // The clean runs in lifecycleScope and is cancelled with the activity.
            lifecycleScope.launch { doCleanWithAnim() }
        }

        completeBtn = findViewById(R.id.completeBtn)
        completeBtn.setOnClickListener {
            Tracker.onClick(it)
            // An ACTION_MAIN intent limited to this app's package, so it resolves only to this
            // app's own activities.
            val intent =
                Intent(Intent.ACTION_MAIN).apply { setPackage(it.context.packageName) }
            startActivity(intent)
        }

        // The scan starts by itself once the activity is created; no user action is needed.
        lifecycleScope.launchWhenCreated { doScanWithAnim() }

        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(
            ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
                Log.d("Cleanup", "onCreate: oldFocus=$oldFocus newFocus=$newFocus")
            }
        )
    }

    private fun setupListView() {
        listView.rval(ListViewSetup(this))
    }

    /**
     * Called by ListPresenterSelector once for each group holder that shows its children.
     */
    fun setupChildPresenter(presenter: RvalPresenter) {
        // Both sizes come from dimension resources and are scaled by ScaleCalculator before the
        // holder factory gets them.
        val height = ScaleCalculator.getInstance()
            .scaleHeight(resources.getDimensionPixelSize(R.dimen.p_80))
        val horizontalPadding = ScaleCalculator.getInstance()
            .scaleWidth(resources.getDimensionPixelSize(R.dimen.p_20))

        presenter.itemCreate(CleanupChildHolderFactory(height, horizontalPadding))
        presenter.itemBind(CleanupChildBinder)
        // The row click toggles the child; the checkbox view only mirrors its state.
        presenter.itemClick(ToggleChildSelection)
    }

    override fun onBackPressed() {
        // Outside state 4, a press more than 5 s after the last one shows the toast and is
        // swallowed; e.g. presses at 10000 and 13000 ms exit on the second, but a press at 16000
        // ms after one at 10000 ms shows the toast again. In state 4 back exits at once.
        if (currentUiStatus != 4 && System.currentTimeMillis() - lastBackKeyTime >= 5000) {
            lastBackKeyTime = System.currentTimeMillis()
            toast("再按一次返回键退出程序")
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The reset touches lateinit views, so if onCreate stopped before they were assigned it
        // would throw; the throwable is logged instead.
        try {
            resetScanningAnimState()
        } catch (e: Throwable) {
            Log.w("Lib", "trySilent: $e", e)
        }
        Log.d("CleanupToHome", "onDestroy:CleanupActivity")
        // The shared callback is cleared only on a real finish, not a configuration change, and
        // only if no newer newIntent call has replaced it.
        if (!isChangingConfigurations && completeCallback === ownCompleteCallback) {
            completeCallback = null
        }
        super.onDestroy()
    }


    /**
     * Inside coroutineScope, a failing clean task cancels its siblings and rethrows, so state 4 is
     * set only after all tasks finish normally.
     */
    private suspend fun doCleanWithAnim() = coroutineScope {
        setUiStatus(1)

        // clean anim
        val task1 = async { cleanMinDurationTask() }

        // Every CleanPoint gets its own async clean, whatever its isSelected value, and all run
        // together with the 2000 ms timer.
        val tasks = cleanAccessPoints.filterIsInstance<CleanPoint>().map {
            async { it.cleanTask() }
        }
        // The cleaning screen lasts max(2000 ms, slowest clean); e.g. cleans of 800 and 3500 ms
        // keep it for about 3500 ms.
        task1.await()
        tasks.awaitAll()

        setUiStatus(4)
    }

    private suspend fun doScanWithAnim() = coroutineScope {
        setUiStatus(2)
        // scan anim
        val task1 = async { scanMinDurationTask() }

        // All scans and the timer run at once, so the order of the two awaits does not change the
        // total time.
        cleanAccessPoints.filterIsInstance<CleanPoint>().map {
            async { it.scanTask() }
        }.awaitAll()
        task1.await()

        // State 3 reads each point's totals, so it must follow the finished scans.
        setUiStatus(3)
    }

    /**
     * The caller suspends, not blocks, for 2000 ms; cancelling the caller ends it early.
     */
    private suspend fun cleanMinDurationTask() = withContext(Dispatchers.Default) { delay(2000) }

    private suspend fun scanMinDurationTask() = withContext(Dispatchers.Default) { delay(2000) }

    // No try/catch here, so doClean and doScan failures propagate to the caller.
    private suspend fun CleanPoint.cleanTask() = doClean()

    private suspend fun CleanPoint.scanTask() = doScan()

    private fun setUiStatus(status: Int) {
        currentUiStatus = status
        when (status) {
            1 -> {
                completeContainer.visibility = View.GONE
                contentContainer.visibility = View.GONE
                showScanning(getString(R.string.deep_clean_cleaning2))
            }

            2 -> {
                completeContainer.visibility = View.GONE
                contentContainer.visibility = View.GONE
                showScanning(getString(R.string.deep_clean_cleaning1))
            }

            3 -> {
                hideScanning()
                var totalCount = 0
                var totalBytes = 0L
                // Sums rows and bytes over the groups; e.g. points reporting (3, 1000) and (5,
                // 2000) give 8 items and 3000 bytes.
                cleanAccessPoints.filterIsInstance<CleanPoint>().forEach { point ->
                    val (count, bytes) = point.getRowCountAndSize()
                    totalCount += count
                    totalBytes += bytes
                }
                val sizeStr = totalBytes.toStorageSizeFormatSafely()
                val localeStr = resources.configuration.locale.language
                // Only the language code "en" gets English text; every other locale gets the
                // Chinese text.
                val fullText: SpannableString = if ("en" == localeStr) {
                    SpannableString("Total scanning $totalCount options total $sizeStr cleanable")
                } else {
                    SpannableString("共扫描" + totalCount + "项 共 " + sizeStr + " 可清理")
                }
                // indexOf finds the first place sizeStr occurs, and only that span gets the larger
                // text size.
                val index1 = fullText.indexOf(sizeStr)
                val scaledTextSize =
                    ScaleCalculator.getInstance().scaleTextSize(56)
                fullText.setSpan(
                    AbsoluteSizeCenterVerticalSpan(scaledTextSize),
                    index1,
                    index1 + sizeStr.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                statText.text = fullText
                completeContainer.visibility = View.GONE
                contentContainer.visibility = View.VISIBLE
                // The button takes focus so remote D-pad input lands on it at once.
                cleanBtn.requestFocus()
            }

            4 -> {
                hideScanning()
                contentContainer.visibility = View.GONE
                completeContainer.visibility = View.VISIBLE
                completeBtn.requestFocus()
                // Called every time state 4 is reached, and only if a callback is still set.
                completeCallback?.invoke()
            }
        }
    }

    private fun showScanning(title: String) {
        loadingContainer.visibility = View.VISIBLE
        // Any previous animator is cancelled and the views reset before the new set starts, so two
        // sets never run on the same views.
        resetScanningAnimState()
        loadingTitleView.text = title
        loadingAnimator = scanningAnimator()
        loadingAnimator?.start()
    }

    private fun hideScanning() {
        loadingContainer.visibility = View.GONE
        resetScanningAnimState()
    }

    private fun scanningAnimator(): Animator {
        // One full turn every 1500 ms at constant speed, repeated until cancelled.
        val animatorLoading =
            ObjectAnimator.ofFloat(loadingScanView, "rotation", 0f, 360f).apply {
                interpolator = LinearInterpolator()
                duration = 1500
                repeatCount = ObjectAnimator.INFINITE
            }
        // Thirteen keyframes over 3000 ms give 250 ms steps; this point fades in by 250 ms, stays
        // visible until 1250 ms and is hidden by 1500 ms.
        val animatorPoint1 = ObjectAnimator.ofFloat(
            loadingScanPoint1View,
            "alpha",
            0f,
            1f,
            1f,
            1f,
            1f,
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f
        ).apply {
            interpolator = LinearInterpolator()
            duration = 3000L
            repeatCount = ObjectAnimator.INFINITE
        }
        // This point mirrors the first: hidden until 1500 ms, fully visible from 1750 to 2750 ms,
        // hidden again at 3000 ms, so the two points alternate.
        val animatorPoint2 = ObjectAnimator.ofFloat(
            loadingScanPoint2View,
            "alpha",
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            1f,
            1f,
            1f,
            1f,
            0f
        ).apply {
            interpolator = LinearInterpolator()
            duration = 3000L
            repeatCount = ObjectAnimator.INFINITE
        }
        return AnimatorSet().apply {
            // Cancelling this set, as resetScanningAnimState does, stops all three looping
            // children together.
            playTogether(animatorLoading, animatorPoint1, animatorPoint2)
        }
    }

    private fun resetScanningAnimState() {
        val loadingAnimator = loadingAnimator
        // isStarted also covers a set that was started but is still waiting on a start delay, so
        // such a set is cancelled as well.
        if (loadingAnimator != null && (loadingAnimator.isRunning || loadingAnimator.isStarted)) {
            loadingAnimator.cancel()
        }
        this.loadingAnimator = null
        // The views are put back to rotation 0 with both points hidden, so the next animation
        // starts from a clean state.
        loadingScanView.rotation = 0f
        loadingScanPoint1View.alpha = 0f
        loadingScanPoint2View.alpha = 0f
    }

    companion object {
        /**
         * Static so the caller's callback survives until the activity exists. A later newIntent
         * call replaces any earlier callback, and onDestroy clears it unless the activity is being
         * recreated or a newer callback has replaced it, so it fires only for the
         * activity started after the latest newIntent.
         */
        private var completeCallback: (() -> Unit)? = null
        fun newIntent(
            context: Context,
            onComplete: () -> Unit
        ): Intent {
            // The callback is stored before the intent is returned, and it replaces any callback
            // left from an earlier call.
            this.completeCallback = onComplete
            return Intent(context, CleanupActivity::class.java)
        }
    }
}
