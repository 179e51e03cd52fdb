/*
 * Activity base that is also a main-thread coroutine scope, and whose coroutines are cancelled in
 * onDestroy. It keeps the screen on while shown. It calls ScreenManager's startAD on resume and on
 * every key release, and cancelTimer on every key press, on pause and on destroy.
 */
package com.cytavel.launcher.base

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import com.cytavel.launcher.screen.ScreenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base Activity component
 *
 */
abstract class CoroutineActivity : BaseActivity(), CoroutineScope {

    private val scope = MainScope()
    /**
     * Delegating to MainScope gives launched coroutines the main dispatcher and a SupervisorJob.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        ScreenManager.getInstance().startAD()
    }

    override fun onDestroy() {
        // Cancels every coroutine started from this activity before the framework destroys it.
        cancel()
        super.onDestroy()
        ScreenManager.getInstance().cancelTimer()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.action) {
            // MotionEvent's down and up constants equal KeyEvent's, so these match key press and
            // release.
            MotionEvent.ACTION_DOWN -> ScreenManager.getInstance().cancelTimer()
            MotionEvent.ACTION_UP -> ScreenManager.getInstance().startAD()
        }
        // The event still goes through normal handling; the calls above only observe it.
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        ScreenManager.getInstance().cancelTimer()
    }
}
