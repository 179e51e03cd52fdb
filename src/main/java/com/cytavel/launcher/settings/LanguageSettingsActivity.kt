/*
 * Lets the user switch the app language between Chinese and English with two switch rows. The
 * stored language decides which switch is shown on at start, and any value other than "en" counts
 * as Chinese. Picking the language that is already active just closes the screen. Picking the
 * other one stores it, flips both switches, reports an analytics event for each and restarts the
 * app.
 */
package com.cytavel.launcher.settings

import android.os.Bundle
import android.view.View
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.ui.view.NewSettingSwitchView

class LanguageSettingsActivity : CoroutineActivity(), View.OnClickListener {
    private val zhSetting by lazy { findViewById<NewSettingSwitchView>(R.id.zhSetting) }
    private val enSetting by lazy { findViewById<NewSettingSwitchView>(R.id.enSetting) }

    /**
     * Instance whose language property is read and written below.
     */
    private val settingDataStore = SettingsDataStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_settings)

        if ("en" == settingDataStore.language) {
            zhSetting.updateSwitchState(false)
            enSetting.updateSwitchState(true)
        } else {
            zhSetting.updateSwitchState(true)
            enSetting.updateSwitchState(false)
        }

        zhSetting.setOnClickListener(this)
        enSetting.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        Tracker.onClick(v)
        when (v?.id) {
            // Click ids are matched against the R class of the com.velnera.zhuomian package.
            com.velnera.zhuomian.R.id.zhSetting -> {
                if ("zh" == settingDataStore.language) {
                    finish()
                } else {
                    // The new language is stored before the restart, so the restarted app reads
                    // it.
                    settingDataStore.language = "zh"
                    zhSetting.changeSwitchState(true)
                    enSetting.changeSwitchState(false)

                    App.instance.appReStart(false)
                }
            }
            com.velnera.zhuomian.R.id.enSetting -> {
                if ("en" == settingDataStore.language) {
                    finish()
                } else {
                    settingDataStore.language = "en"
                    zhSetting.changeSwitchState(false)
                    enSetting.changeSwitchState(true)

                    App.instance.appReStart(false)
                }
            }
        }
    }

    /**
     * Changes the icon and also sends a language_switch event with the row's item name and an on
     * or off label.
     */
    private fun NewSettingSwitchView.changeSwitchState(isCheck: Boolean) {
        updateSwitchState(isCheck)
        val map = mutableMapOf<String, Any?>().apply {
            this["switchName"] = getItemName()
            this["type"] = if (isCheck) "开" else "关"
        }
        TeaTrack.trackNewAppEvent("language_switch", map)
    }

    /**
     * Only swaps the switch drawable; it stores nothing and sends no event.
     */
    private fun NewSettingSwitchView.updateSwitchState(isCheck: Boolean) {
        setItemSwitch(
            if (isCheck) R.drawable.ic_switch_open else R.drawable.ic_switch_off
        )
    }
}
