/*
 * Shows a full-screen cleaning animation, starts a quick clean once the screen is resumed, and
 * closes itself when CleanupBiz reports back. The activity passes itself to CleanupBiz as both the
 * context and the QuickCleanCallback. It finishes only from onCleanSuccess or onCleanFailed.
 */
package com.cytavel.system.cleaner

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.coroutineScope
import com.cytavel.base.BaseActivity
import com.cytavel.lib.widget.GifView
import com.cytavel.tvcore.R
import com.cytavel.tvcore.ext.toast
import java.util.concurrent.CancellationException

class CleanupQuicklyActivity : BaseActivity(), CleanupBiz.QuickCleanCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootLayout =
            FrameLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        val cleanAnim = GifView(this).apply {
            layoutParams =
                FrameLayout.LayoutParams(242, 242).apply { gravity = Gravity.CENTER }
            setBackgroundResource(R.drawable.cleaning_anim_bg)
            setResource(R.drawable.gif_clean_anim)
        }
        rootLayout.addView(cleanAnim)
        setContentView(rootLayout)

        // The block is tied to the activity lifecycle: it waits until the activity is resumed and
        // is cancelled when the lifecycle is destroyed.
        lifecycle.coroutineScope.launchWhenResumed {
            // The coroutine scope is passed along with the activity, so the clean runs in this
            // lifecycle-bound scope.
            CleanupBiz.doQuickClean(this@CleanupQuicklyActivity, this, true, this@CleanupQuicklyActivity)
        }
    }

    override fun onCleanSuccess(cleanSize: Long) {
        toast(CleanupBiz.getFriendlyCleanMessage(this, cleanSize), Toast.LENGTH_LONG)
        finish()
    }

    override fun onCleanFailed(e: Throwable) {
        // A cancelled coroutine, for example after the activity is destroyed, closes the screen
        // without showing the failure toast.
        if (e !is CancellationException)
            toast("清理失败", Toast.LENGTH_LONG)

        finish()
    }

    // 清理过程中只放行返回键，其余按键全部拦截
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            super.dispatchKeyEvent(event)
        } else {
            // Returning true consumes the key, so no view or default handler sees it.
            true
        }
    }
}
