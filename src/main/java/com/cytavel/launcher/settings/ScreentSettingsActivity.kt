/*
 * Shows a screen-saver settings page with three rows: sleep time, a system-picture switch, and a
 * custom-upload row that shows how many picture files are stored. The values come from one
 * SettingsDataStore instance. initView fills the row summaries and attaches click listeners once,
 * in onCreate. loadFileList runs on every onResume, so the file count catches up after returning
 * from ScreenPicActivity. Each click first sends an analytics event. The row then either opens
 * ScreenTimesDialog, flips and stores the switch state, or starts ScreenPicActivity.
 */
package com.cytavel.launcher.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.base.OnDialogDismissListener
import com.cytavel.launcher.screen.ScreenPicActivity
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.ui.view.NewSettingItemView
import com.cytavel.launcher.ui.view.NewSettingSwitchView
import com.cytavel.tvcore.util.FileUtils

class ScreentSettingsActivity : CoroutineActivity(), View.OnClickListener {

    /**
     * This single store instance is read by initView and onClick, so sleepTime and isShowRecommend
     * always come from the same object.
     */
    private var settingDataStore = SettingsDataStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_settings)
        // The sleep-time row takes focus first, so key navigation starts from the top row when the
        // page opens.
        findViewById<NewSettingItemView>(R.id.screenSettings).requestFocus()
        initView()
    }

    override fun onResume() {
        super.onResume()
        loadFileList()
    }

    /**
     * Counts the entries directly under the folder returned by FileUtils.getPicFileLocation. A
     * null or missing folder shows 0. A folder holding 3 entries shows setting_x_pic formatted
     * with 3.
     */
    fun loadFileList() {
        val root = FileUtils.getPicFileLocation(this)
        if (root != null && root.exists()) {
            val files = root.listFiles()
            findViewById<NewSettingItemView>(R.id.customSettings).setSubName(
                getString(
                    R.string.setting_x_pic,
                    files.size
                )
            )
        } else {
            findViewById<NewSettingItemView>(R.id.customSettings).setSubName(
                getString(
                    R.string.setting_x_pic,
                    0
                )
            )
        }
    }

    private fun initView() {
        // A sleepTime of 0 selects the shutdown_screen text. Any other value, for example 5, is
        // formatted into screen_settings as given.
        var subName = if (settingDataStore.sleepTime == 0) {
            getString(R.string.shutdown_screen)
        } else {
            getString(R.string.screen_settings, settingDataStore.sleepTime)
        }
        findViewById<NewSettingItemView>(R.id.screenSettings).setSubName(subName)

        // The switch icon mirrors the stored isShowRecommend flag, so the page opens showing the
        // current state.
        findViewById<NewSettingSwitchView>(R.id.screenSysSettings).setItemSwitch(
            if (settingDataStore.isShowRecommend) {
                R.drawable.ic_switch_open
            } else {
                R.drawable.ic_switch_off
            }
        )
        findViewById<NewSettingItemView>(R.id.screenSettings).setOnClickListener(this)
        findViewById<NewSettingSwitchView>(R.id.screenSysSettings).setOnClickListener(this)
        findViewById<NewSettingItemView>(R.id.customSettings).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Tracker gets the view before the id dispatch, so every click is reported, including
        // clicks on ids that match no branch.
        Tracker.onClick(v)
        when (v?.id) {
            com.velnera.zhuomian.R.id.screenSettings -> {
                val switchName = "桌面屏保"
                TeaTrack.trackNewAppEvent(
                    "settings_click",
                    mutableMapOf(Pair("switchName", switchName))
                )
                // The listener is attached after show(). On dismiss it re-reads sleepTime from the
                // store, so a value stored while the dialog was open shows up on the row.
                val systemDialog = ScreenTimesDialog()
                systemDialog.show(supportFragmentManager, "AppSysDialogFragment")
                // Refresh the sleep-time summary once the dialog closes
                systemDialog.setOnDialogDismissListener(object : OnDialogDismissListener {
                    override fun onDismiss() {
                        val subName = if (settingDataStore.sleepTime == 0) {
                            getString(R.string.shutdown_screen)
                        } else {
                            getString(R.string.screen_settings, settingDataStore.sleepTime)
                        }
                        findViewById<NewSettingItemView>(R.id.screenSettings).setSubName(subName)
                    }

                })
            }
            com.velnera.zhuomian.R.id.screenSysSettings -> {
                // Reads the flag, negates it and writes it back. The value is then read again, so
                // the icon and the event both follow what the store now returns.
                val state =
                    !settingDataStore.isShowRecommend
                settingDataStore.isShowRecommend = state
                val isOpen = settingDataStore.isShowRecommend
                val id = if (isOpen) R.drawable.ic_switch_open else R.drawable.ic_switch_off
                findViewById<NewSettingSwitchView>(R.id.screenSysSettings).setItemSwitch(id)
                // The event carries a fixed switch label and an on or off value that matches the
                // new state.
                val data = mutableMapOf(Pair("switchName", "系统图片"), Pair("type", if (isOpen) "开" else "关"))
                TeaTrack.trackNewAppEvent(
                    "systempic_switch",
                    data
                )
            }
            com.velnera.zhuomian.R.id.customSettings -> {
                val switchName = "自定义上传"
                TeaTrack.trackNewAppEvent(
                    "settings_click",
                    mutableMapOf(Pair("switchName", switchName))
                )
                try {
                    // Returning from ScreenPicActivity triggers onResume, which recounts the
                    // pictures for the custom row.
                    val intent = Intent(this, ScreenPicActivity::class.java)
                    if (this !is Activity) {
                        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                } catch (t: Throwable) {
                }
            }

        }
    }

}
