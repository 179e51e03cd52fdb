/*
 * Launches the app whose package name arrives in the intent extra, records the launch, shows the
 * cleanup overlay if that setting is on, and then closes itself.
 */
package com.cytavel.launcher.home

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.settings.clean.CleanViewManager
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.tvcore.util.AppUtil

class TransparentActivity : Activity() {

    /**
     * The first onStart only sets this flag; any later onStart finishes the activity, so it closes
     * again if it returns to the foreground.
     */
    private var isAutoFinish = false
    private val settingDataStore = SettingsDataStore()

    companion object {
        const val PKG_NAME = "pkgName"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transparent)
        val pkgName = intent.getStringExtra(PKG_NAME)

        // If the package name is missing or blank, the activity closes without launching or
        // tracking anything.
        if (pkgName.isNullOrBlank()) {
            finish()
            return
        }

        AppUtil.openApp(App.getInstance(), pkgName, App.getMarketChannel())
        AppTrack.trackLaunch(pkgName)

        if (settingDataStore.isShowCache()) {
            CleanViewManager.show(App.getInstance())
        }
        finish()
    }

    override fun onStart() {
        super.onStart()

        if (isAutoFinish) {
            finish()
        } else {
            isAutoFinish = true
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Each touch event goes to Tracker before normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        Tracker.dispatchTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }
}
