package com.cytavel.system.cleaner

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

object CleanupFocusLogger : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // Tag "CleanUp" differs only in case from CleanupFocusLoggerAlt's "Cleanup".
        Log.d("CleanUp", "onCreate: oldFocus=$oldFocus newFocus=$newFocus")
    }
}
