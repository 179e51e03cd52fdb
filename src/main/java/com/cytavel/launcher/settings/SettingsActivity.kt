/*
 * Shows a three-column grid of setting tiles built from resource arrays, and turns a click on a
 * tile into either opening another screen or a cache-clean run with a simulated percentage. Focus
 * changes go to the adapter. Clicks go through selectItem, which switches on the tile's type. A
 * clean run starts in cleanCache, continues once CleanManager reports the start, and then animates
 * the selected tile. A Timer drives the percentage, and CleanManager's finish callback changes how
 * it climbs. mCleanFlag blocks a second run until the done banner has finished, and onDestroy
 * cancels both the clean and the timer.
 */
package com.cytavel.launcher.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import com.cytavel.launcher.R
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.boot.BootAppActivity
import com.cytavel.launcher.detect.NetworkDetectActivity
import com.cytavel.launcher.direct.DirectActivity
import com.cytavel.launcher.extensions.rotateAnimationView
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.launcher.extensions.translateAnimation
import com.cytavel.launcher.global.router.startGeneralSettings
import com.cytavel.launcher.settings.clean.CleanManager
import com.cytavel.launcher.settings.clean.ICleanListener
import com.cytavel.launcher.us.AboutUsActivity
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.velnera.uicompat.scale.ScaleCalculator
import java.util.ArrayList
import java.util.Timer
import kotlin.concurrent.timer
import kotlin.random.Random

class SettingsActivity : CoroutineActivity() {
    private val setGridView by lazy { findViewById<VerticalGridView>(R.id.setGridView) }
    private val cleanIcon by lazy { findViewById<ImageView>(R.id.cleanIcon) }
    private val cleanDone by lazy { findViewById<View>(R.id.cleanDone) }

    private var mSettingList: MutableList<SettingItemBean> = ArrayList()
    private var mSettingColors: MutableList<IntArray> = ArrayList()
    private var mSettingAdapter: SettingAdapter? = null
    private val mMax = 100 // 最大模拟百分比
    private var mRandom = -1   // 随机数，模拟数据增长
    /**
     * -1 means no one-second window has started yet for the slow phase above 90.
     */
    private var mCurTime = -1L // 记录当前时间，一秒钟变化1%时使用
    private var mSum = 0 //累计数
    private var mTimer: Timer? = null //定时器
    /**
     * Set by CleanManager's finish callback; while it is false, progress above 90 advances only
     * once per second.
     */
    private var mCleanDone = false // 清理返回是否结束？
    /**
     * Set when a run starts and cleared 1500 ms after the done banner's slide ends, so repeated
     * clicks in between are ignored.
     */
    private var mCleanFlag = false //正在清理，锁定标志

    /**
     * selectItem compares each tile's type against these values.
     */
    companion object {
        const val NETWORK = 0
        const val CLEAN = 1
        const val DIRECT = 2
        const val BOOT = 3
        const val SETTINGS = 4
        const val US = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initView()
    }

    /**
     * Six colour pairs, read by index in the loop below, so set_titles must not hold more than six
     * entries or mSettingColors[i] throws.
     */
    private fun initView() {
        mSettingColors.add(
            intArrayOf(
                Color.parseColor("#FFCC18"),
                Color.parseColor("#FFB115")
            )
        )
        mSettingColors.add(
            intArrayOf(
                Color.parseColor("#72E1B7"),
                Color.parseColor("#1EC064")
            )
        )
        mSettingColors.add(
            intArrayOf(
                Color.parseColor("#FE9C81"),
                Color.parseColor("#FE4D4E")
            )
        )
        mSettingColors.add(
            intArrayOf(
                Color.parseColor("#666BFF"),
                Color.parseColor("#5261FF")
            )
        )
        mSettingColors.add(
            intArrayOf(
                Color.parseColor("#FE9C81"),
                Color.parseColor("#FE4D4E")
            )
        )
        mSettingColors.add(
            intArrayOf(
                Color.parseColor("#3EB6FB"),
                Color.parseColor("#3490FC")
            )
        )

        val settingTitles = resources.getStringArray(R.array.set_titles)
        val settingIcons =
            resources.obtainTypedArray(R.array.set_icons)
        for (i in settingTitles.indices) {
            val title: String = settingTitles[i]
            // Falls back to 0 when the icon array has no resource at this index.
            val icon = settingIcons.getResourceId(i, 0)
            val settingItemBean = SettingItemBean(title, icon, i, mSettingColors[i])
            mSettingList.add(settingItemBean)
        }
        // The TypedArray is recycled only after every icon id has been read.
        settingIcons.recycle()

        mSettingAdapter = SettingAdapter(this@SettingsActivity)
        // Spacing goes through ScaleCalculator so gaps follow the screen's scaled units.
        setGridView.setNumColumns(3)
        setGridView.verticalSpacing =
            ScaleCalculator.getInstance().scaleHeight(26)
        setGridView.horizontalSpacing =
            ScaleCalculator.getInstance().scaleWidth(14)
        setGridView.adapter = mSettingAdapter
        mSettingAdapter!!.setData(mSettingList)

        mSettingAdapter!!.setOnItemViewFocusedListener(object : OnItemViewFocusedListener {
            override fun onItemFocusChanged(
                containerView: View?,
                vh: Presenter.ViewHolder?,
                item: Any?,
                position: Int,
                hasFocus: Boolean
            ) {
                // Only the adapter's own holder type gets the focus styling; other holders are
                // ignored.
                if (vh is SettingAdapter.SettingViewHolder) {
                    mSettingAdapter!!.updateItemFocus(vh, hasFocus)
                }
            }
        })
        mSettingAdapter!!.setOnItemViewClickedListener(object : OnItemViewClickedListener {
            override fun onItemClicked(
                containerView: View?,
                position: Int,
                vh: Presenter.ViewHolder?,
                item: Any?
            ) {
                if (item is SettingItemBean) {
                    selectItem(item)
                }
            }
        })
    }

    /**
     * Each branch that opens a screen swallows any Throwable from startActivity, so a launch
     * failure leaves the user on this screen. A type with no matching constant does nothing.
     */
    private fun selectItem(bean:SettingItemBean) {
        when (bean.type) {
            NETWORK -> {
                try {
                    val intent = Intent(this@SettingsActivity, NetworkDetectActivity::class.java).apply {
                        if (this@SettingsActivity !is Activity) {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    }
                    this@SettingsActivity.startActivity(intent)
                } catch (e: Throwable) {
                }
            }
            CLEAN -> cleanCache()
            DIRECT -> try {
                val intent = Intent(this@SettingsActivity, DirectActivity::class.java).apply {
                    if (this@SettingsActivity !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                this@SettingsActivity.startActivity(intent)
            } catch (e: Throwable) {
            }
            BOOT -> try {
                val intent = Intent(this@SettingsActivity, BootAppActivity::class.java).apply {
                    if (this@SettingsActivity !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                this@SettingsActivity.startActivity(intent)
            } catch (e: Throwable) {
            }
            SETTINGS -> startGeneralSettings()
            US -> try {
                val intent = Intent(this@SettingsActivity, AboutUsActivity::class.java).apply {
                    if (this@SettingsActivity !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                this@SettingsActivity.startActivity(intent)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * 开始清理，通过Timer模拟百分比
     */
    private fun cleanCache() {
        // Replaces any earlier listener on every call. onCleanStart begins the animation, and
        // onCleanFinish only raises the flag that updateProgress reads.
        CleanManager.getInstance().setCleanListener(object : ICleanListener {
            override fun onCleanStart() {
                startClean()
            }

            override fun onCleanFinish() {
                mCleanDone = true
            }
        })
        CleanManager.getInstance().cleanStart()
    }

    /**
     * 开始清理缓存
     */
    private fun startClean() {
       // The selected grid position is taken as the clean tile, since the click just came from it.
       // The icon shrinks from scale 1 to 0, and the switch to the spinning circle happens only if
       // that callback reports true.
       mSettingAdapter?.let {
            if (mCleanFlag) {
                return
            }
            val pos = setGridView.selectedPosition
            val vh = it.getViewHolder(pos)
            mCleanFlag = true
            if (vh is SettingAdapter.SettingViewHolder) {
                vh.itemIcon.scaleView(1f, 0f, 0.5f) {
                    if (it) {
                        switchAnimation(vh)
                    }
                }
            }
        }
    }

    private fun switchAnimation(vh: SettingAdapter.SettingViewHolder) {
        vh.itemIcon.setImageResource(R.drawable.setting_circle)
        vh.itemIcon.rotateAnimationView(0.8f) {
            if (it) {
                cleanDoneAnimation(vh)
            }
        }

        vh.itemProgress.setVisibility(View.VISIBLE)

        // The period is 30, 40, 50 or 60 ms. At 40 ms, the fast phase takes about 3.6 s to reach
        // 90.
        val r = (3..6).random(Random.Default) * 10L
        // Non-daemon timer with no initial delay; each tick calls updateProgress on the timer
        // thread.
        mTimer = timer("", false, 0L, r) {
            updateProgress(vh)
        }
    }

    private fun updateProgress(vh: SettingAdapter.SettingViewHolder) {
        // 更新thread、更新UI需要操作主线程
        runOnUiThread {
            // Slow phase: the first pass only records the time, then one step is added per elapsed
            // second. For example, mSum is 90 at t and becomes 91 at t+1 s. Once finish is
            // reported, the fast path below resumes.
            if (mSum >= 90 && !mCleanDone) {
                if (mCurTime == -1L)
                    mCurTime = System.currentTimeMillis()
                if ((System.currentTimeMillis() - mCurTime) / 1000 >= 1) {
                    mCurTime = System.currentTimeMillis()
                    mSum += 1
                    if (mSum <= mMax) {//post可能会到101
                        vh.itemProgress.setText(mSum.toString())
                    }
                }
                // Reaching 100 in the slow phase stops the timer and the icon's animation, just as
                // the fast path does.
                if (mSum >= mMax) {
                    mTimer?.cancel()
                    mTimer = null
                    vh.itemIcon.clearAnimation()
                }
                return@runOnUiThread
            }
            mSum += 1
            if (mSum <= mMax) {//post可能会到101
                vh.itemProgress.setText(mSum.toString())
            }
            // At 100 the timer is cancelled and nulled, and the icon's rotation is cleared.
            if (mSum >= mMax) {
                mTimer?.cancel()
                mTimer = null
                vh.itemIcon.clearAnimation()
            }
        }
    }

    /**
     * 清理结束动画
     */
    private fun cleanDoneAnimation(vh: SettingAdapter.SettingViewHolder) {
        // Once the shrink to 0.1 completes, the counters are reset for the next run, then the
        // original clean icon is restored and grown back to full size.
        vh.itemIcon.scaleView(1f, 0.1f, 0.3f) {
            if (it) {
                vh.itemProgress.setVisibility(View.GONE)
                mSum = 0
                mRandom = -1
                mCurTime = -1L
                mCleanDone = false
                vh.itemIcon.setImageResource(R.drawable.ic_clean)
                vh.itemIcon.scaleView(0.1f, 1f, 0.5f) {}
            }
        }
        cleanIcon.setImageResource(R.drawable.setting_clean_ok)
        // The banner slides up by a scaled 600 height units. mCleanFlag is released 1500 ms after
        // the slide ends, which makes the tile clickable again.
        val translateY = ScaleCalculator.getInstance().scaleHeight(600).toFloat()
        cleanDone.translateAnimation(0f, 0f, 0f, -translateY, 0.8f) {
            if (it) {
                cleanDone.postDelayed({
                    cleanDone.clearAnimation()
                    mCleanFlag = false
                }, 1500)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops further timer ticks from posting work after the activity is gone.
        CleanManager.getInstance().cleanCancel()
        mTimer?.cancel()
        mTimer = null
    }
}
