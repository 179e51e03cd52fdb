/*
 * Shows a full-screen cleanup animation in a floating window while a quick clean runs in the
 * background. show builds the window once, attaches a new CleanupAutoAnimView and launches a
 * coroutine that reveals the window, runs the clean, shows the result and then calls hide. The
 * isQuickCleaning flag blocks another run until that coroutine's finally block clears it.
 */
package com.cytavel.launcher.settings.clean

import android.app.Application
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.elvishew.xlog.XLog
import com.cytavel.launcher.ui.view.CleanupAutoAnimView
import com.cytavel.launcher.ui.window.FloatPhone
import com.cytavel.launcher.ui.window.FloatToast
import com.cytavel.launcher.ui.window.IFloat
import com.cytavel.log.Logger
import com.cytavel.system.cleaner.CleanupBiz
import com.cytavel.tvcore.util.InfoUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.SoftReference

object CleanViewManager {

    private const val TAG = "CleanViewManager"

    /**
     * Created on the first show call and reused afterwards, because hide only hides it and never
     * clears it.
     */
    private var floatView : IFloat? = null

    private var isQuickCleaning = false

    /**
     * Held softly, so every use goes through get() and skips the call when it returns null.
     */
    private var cleanViewRef : SoftReference<CleanupAutoAnimView>? = null

    fun show(application: Application){
        if (isQuickCleaning){
            return
        }
        if (floatView == null) {
            // Below API 25 (N_MR1), a toast-based window is used unless InfoUtil.isYunOS() returns
            // true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !InfoUtil.isYunOS()) {
                floatView = FloatToast(application)
            } else {
                floatView = FloatPhone(application)
            }
        }

        try {
            if (isQuickCleaning) {
                return
            }
            isQuickCleaning = true

            val cleanView = CleanupAutoAnimView(application)
            cleanViewRef = SoftReference(cleanView)
            floatView!!.setView(cleanView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM, 0, 0)
            GlobalScope.launch {
                try {

                    // Caps the whole sequence at 10 seconds. On timeout the rest is skipped, and
                    // finally still hides the overlay.
                    withTimeoutOrNull(10000){
                        delay(1000)

                        withContext(Dispatchers.Main){
                            floatView!!.show(false)
                            cleanViewRef?.get()?.setText("正在清理...")
                        }


                        val cleanJob = async {
                            CleanupBiz.doQuickCleanSync(application, this, false)
                        }

                        // keeps the animation on screen for a minimum time
                        val delayJob = async {
                            delay(3650)
                        }

                        // The clean runs alongside the 3650 ms delay. So after the first 1 s wait,
                        // a 500 ms clean shows its result for about 3.15 s more.
                        val cleanSize = cleanJob.await()


                        withContext(Dispatchers.Main){
                            cleanViewRef?.get()?.setText(CleanupBiz.getFriendlyCleanMessage(application.applicationContext, cleanSize))
                        }

                        delayJob.await()

                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                } finally {
                    // Cleared whether the run finished, timed out or threw, so the next show call
                    // is accepted.
                    isQuickCleaning = false
                    withContext(Dispatchers.Main){
                        hide()
                    }
                }
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, if (TAG.isNotBlank()) "$TAG: show" else "show", e)
            }
        }
    }

    /**
     * Does nothing to the view if it was already collected, but always drops the reference.
     */
    private fun releaseCurrentContentView() {
        val contentRef = cleanViewRef?.get()
        contentRef?.destroy()
        contentRef?.visibility = View.GONE
        cleanViewRef = null
    }

    fun hide() {
        try {
            floatView?.hide()
            releaseCurrentContentView()
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, if (TAG.isNotBlank()) "$TAG: hide" else "hide", e)
            }
        }
    }

}
