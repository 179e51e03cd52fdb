package com.cytavel.system.cleaner

import android.view.View

import androidx.lifecycle.lifecycleScope

import com.bytedance.applog.tracker.Tracker

import kotlinx.coroutines.launch

class CleanupClickListener(private val activity: CleanupActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        Tracker.onClick(v)
        // The launch is cancelled with the activity lifecycle; every click starts another.
        activity.lifecycleScope.launch {
            activity.doCleanWithAnim()
        }
    }
}
