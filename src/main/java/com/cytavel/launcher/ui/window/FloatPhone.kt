/*
 * Shows a view as a floating window by adding it directly to the WindowManager. setView must come
 * first: it stores the view and copies size, gravity and offsets into one shared LayoutParams,
 * which show passes to addView and hide undoes with removeView. Any failure in show or hide is
 * caught and logged at level 3, never thrown to the caller.
 */
package com.cytavel.launcher.ui.window

import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.elvishew.xlog.XLog
import com.cytavel.log.Logger

class FloatPhone(application: Application) : IFloat {
    private val mWindowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private val mLayoutParams = WindowManager.LayoutParams().apply {
        flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        format = PixelFormat.TRANSLUCENT
        windowAnimations = 0
        // From API M upward the system-alert window type is used; older releases fall back to the
        // toast type.
        type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_TOAST
        }
    }

    private lateinit var mView: View

    override fun setView(view: View, width: Int, height: Int, gravity: Int, xOffset: Int, yOffset: Int) {
        mView = view
        mLayoutParams.width = width
        mLayoutParams.height = height
        mLayoutParams.gravity = gravity
        mLayoutParams.x = xOffset
        mLayoutParams.y = yOffset
    }

    override fun show(useFocus: Boolean) {
        try {
            if (useFocus) {
                // Clearing FLAG_NOT_FOCUSABLE lets the window take key focus. The flag is set
                // again on a non-focus show because the params persist between calls.
                mLayoutParams.flags = mLayoutParams.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
            } else {
                mLayoutParams.flags = mLayoutParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            // Before any setView, mView is uninitialized, so this throws into the catch below.
            mWindowManager.addView(mView, mLayoutParams)
        } catch (e: Throwable) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, Log.getStackTraceString(e).toString())
            }
        }
    }


    override fun hide() {
        try {
            // This guards a hide before any setView. Removing a view that is not attached still
            // throws and is only logged.
            if (::mView.isInitialized) {
                mWindowManager.removeView(mView)
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, Log.getStackTraceString(e).toString())
            }
        }
    }
}
