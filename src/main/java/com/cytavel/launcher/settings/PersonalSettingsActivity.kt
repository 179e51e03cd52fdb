/*
 * Shows a settings screen of toggle rows, each a NewSettingSwitchView whose icon mirrors a boolean
 * from SettingsDataStore. initView reads every value once and makes the activity the click
 * listener. onClick flips the stored value, redraws the icon and logs an event through
 * changeSwitchState. The auto-show row depends on the menu-enable row: its height is captured
 * after the first layout and reused to animate it open or closed. For the mini-player settings a
 * toast appears when the saved value differs from the one in effect.
 */
package com.cytavel.launcher.settings

import android.animation.Animator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.ui.view.NewSettingSwitchView
import com.cytavel.lib.core.animation.startResizeHeight
import com.cytavel.tvcore.ext.toast

/**
 * 个性化设置
 */
class PersonalSettingsActivity : CoroutineActivity(), View.OnClickListener {
    /**
     * Ensures the end listener is attached only to the first resize animator built in onClick.
     */
    private var hasRegisterAnimListener: Boolean = false
    /**
     * Stays 0 until measured; while it is 0, onClick toggles visibility without animating.
     */
    private var menuAutoShowSwitchHeight = 0  //自动弹出开关的高，第一次会记录下，用来刷新动画之用
    /**
     * This instance serves only the cache-display setting; the other settings use static
     * SettingsDataStore calls.
     */
    private var settingDataStore = SettingsDataStore()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_settings)
        initView()
        // Runs after initView, so both menu rows end up hidden whatever visibility initView gave
        // playPopSettings.
        findViewById<View>(R.id.menuEnableSettings).visibility = View.GONE
        findViewById<View>(R.id.playPopSettings).visibility = View.GONE
    }

    private fun initView() {
        // On the simple version the auto-play row is hidden and never gets a click listener.
        if (SettingsDataStore.isSimpleVer()) {
            findViewById<View>(R.id.playSettings).visibility = View.GONE
        } else {
            findViewById<View>(R.id.playSettings).run {
                visibility = View.VISIBLE
                setOnClickListener(this@PersonalSettingsActivity)
                val isAutoPlay = SettingsDataStore.isMiniPlayerAutoPlayConfig()
                // Inside run the receiver is the row itself, and View.findViewById matches its own
                // id first, so this returns the same row.
                updateSwitchState(findViewById(R.id.playSettings), isAutoPlay)
            }
        }
        val showMenu = SettingsDataStore.isMiniPlayerMenuEnableConfig()

        findViewById<View>(R.id.menuEnableSettings).run {
            setOnClickListener(this@PersonalSettingsActivity)
            updateSwitchState(findViewById(R.id.menuEnableSettings), showMenu)
        }

        findViewById<View>(R.id.playPopSettings).run {
            setOnClickListener(this@PersonalSettingsActivity)
            updateSwitchState(findViewById(R.id.playPopSettings), SettingsDataStore.isMiniPlayerMenuAutoShowConfig())
            // The auto-show row is shown only while the menu setting is enabled.
            visibility = if (showMenu) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // Height is known only after layout, so it is read in a global layout callback.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        // Removed first so the height is measured once rather than on every later
                        // layout pass.
                        findViewById<View>(R.id.playPopSettings).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        menuAutoShowSwitchHeight = findViewById<View>(R.id.playPopSettings).height
                        // A row laid out as GONE reports 0, so the menu-enable row's height is
                        // used instead, looked up through the activity explicitly.
                        if (menuAutoShowSwitchHeight <= 0) {
                            menuAutoShowSwitchHeight = this@PersonalSettingsActivity.findViewById<View>(R.id.menuEnableSettings).height
                        }
                    } catch (e: Throwable) {
                        Log.w("Lib", "trySilent: $e", e)
                    }
                }
            })
        }

        findViewById<View>(R.id.uPopSettings).setOnClickListener(this)
        updateSwitchState(findViewById(R.id.uPopSettings), SettingsDataStore.isUsbFloatWindowEnabled())

        findViewById<View>(R.id.personCleanSettings).setOnClickListener(this)
        updateSwitchState(findViewById(R.id.personCleanSettings), settingDataStore.isShowCache())

    }

    /**
     * initView calls updateSwitchState directly, so only user toggles emit the
     * "individuality_switch" event with the row name and "开" or "关" for on or off.
     */
    private fun changeSwitchState(newSwitch: NewSettingSwitchView, isCheck: Boolean) {
        updateSwitchState(newSwitch,isCheck)
        var map =  mutableMapOf<String,Any?>().apply {
            put("switchName",newSwitch.getItemName())
            put("type",if(isCheck) "开" else "关")
        }
       TeaTrack.trackNewAppEvent("individuality_switch",map)
    }

    /**
     * Only swaps the icon drawable; it neither reads nor writes stored state.
     */
    private fun updateSwitchState(newSwitch: NewSettingSwitchView, isCheck: Boolean) {
        newSwitch.setItemSwitch(if (isCheck) R.drawable.ic_switch_open else R.drawable.ic_switch_off)
    }


    override fun onClick(v: View?) {
        // Every click is reported to Tracker before dispatch, even for ids not handled below.
        Tracker.onClick(v)
        when (v?.id) {
            R.id.playSettings -> {
                val isAutoPlay = !SettingsDataStore.isMiniPlayerAutoPlayConfig()
                SettingsDataStore.setMiniPlayerAutoPlayConfig(isAutoPlay)
                changeSwitchState(findViewById(R.id.playSettings), isAutoPlay)
                // When the saved config differs from the value in effect, the toast says the
                // change applies after the next restart.
                if (isAutoPlay != SettingsDataStore.isMiniPlayerAutoPlayCurrent()) {
                    toast("下次重启生效")
                }
            }
            R.id.menuEnableSettings -> {
                val newConfig = !SettingsDataStore.isMiniPlayerMenuEnableConfig()
                SettingsDataStore.setMiniPlayerMenuEnableConfig(newConfig)
                changeSwitchState(findViewById(R.id.menuEnableSettings), newConfig)
                // With a known height the auto-show row animates: if the height is 80, it resizes
                // to 80 when enabling and to 0 when disabling.
                if (menuAutoShowSwitchHeight > 0) {
                    val animator: Animator = when {
                        newConfig -> {
                            findViewById<View>(R.id.playPopSettings).visibility = View.VISIBLE
                            findViewById<View>(R.id.playPopSettings).startResizeHeight(menuAutoShowSwitchHeight)
                        }
                        else -> {
                            // Kept visible while it collapses so the shrink can be seen; the end
                            // listener hides it afterward.
                            findViewById<View>(R.id.playPopSettings).visibility = View.VISIBLE
                            findViewById<View>(R.id.playPopSettings).startResizeHeight(0)
                        }
                    }
                    if (!hasRegisterAnimListener) {
                        hasRegisterAnimListener = true
                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                // Reads the stored setting rather than newConfig, so after rapid
                                // toggles the final visibility matches the latest value.
                                findViewById<View>(R.id.playPopSettings).visibility = if (SettingsDataStore.isMiniPlayerMenuEnableConfig()) View.VISIBLE else View.GONE
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationStart(animation: Animator) {}
                        })
                    }
                } else {
                    // Without a measured height the row is shown or hidden at once, and its
                    // current height is recorded for the next toggle. A GONE row gives 0, so
                    // animation stays off until a visible height is read.
                    menuAutoShowSwitchHeight = findViewById<View>(R.id.playPopSettings).height
                    findViewById<View>(R.id.playPopSettings).visibility = if (newConfig) View.VISIBLE else View.GONE
                }

                if (newConfig != SettingsDataStore.isMiniPlayerMenuEnableCurrent()) {
                    toast("下次重启生效")
                }
            }
            R.id.playPopSettings -> {
                val newConfig = !SettingsDataStore.isMiniPlayerMenuAutoShowConfig()
                SettingsDataStore.setMiniPlayerMenuAutoShowConfig(newConfig)
                changeSwitchState(findViewById(R.id.playPopSettings), newConfig)
                if (newConfig != SettingsDataStore.isMiniPlayerMenuAutoShowCurrent()) {
                    toast("下次重启生效")
                }
            }
            R.id.uPopSettings -> {
                // The value is read again after writing, so the icon shows what the store returns.
                SettingsDataStore.setUsbFloatWindowEnabled(!SettingsDataStore.isUsbFloatWindowEnabled())
                changeSwitchState(findViewById(R.id.uPopSettings), SettingsDataStore.isUsbFloatWindowEnabled())
            }
            R.id.personCleanSettings -> {
                // The cache setting goes through the instance store and, like the USB row, shows
                // no restart notice.
                settingDataStore.setCache(!settingDataStore.isShowCache())
                changeSwitchState(findViewById(R.id.personCleanSettings),
                        settingDataStore.isShowCache())
            }
        }
    }
}
