package com.cytavel.system.cleaner

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

object CleanupFocusLoggerAlt : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // Same as CleanupFocusLogger except the tag's capitalisation.
        Log.d("Cleanup", "onCreate: oldFocus=$oldFocus newFocus=$newFocus")
    }
}
