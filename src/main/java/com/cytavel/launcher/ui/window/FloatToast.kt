/*
 * Shows a view as a floating window through a Toast, driving its TN object by reflection instead
 * of calling the Toast's own show. setView stores the size and puts the view and gravity on the
 * Toast. It then calls initTN, which finds the TN instance, its show and hide methods and its
 * layout params, and hands the view over. show rewrites the flags and invokes TN.show; hide
 * invokes TN.hide. Reflection or window failures are caught and logged at level 3.
 */
package com.cytavel.launcher.ui.window

import android.app.Application
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import java.lang.reflect.Method

class FloatToast(application: Application) : IFloat {
    private val mToast = Toast(application)
    private lateinit var mTN: Any
    private lateinit var mLayoutParams: WindowManager.LayoutParams
    private var mWidth = 0
    private var mHeight = 0

    private lateinit var mShow: Method

    private lateinit var mHide: Method


    override fun setView(view: View, width: Int, height: Int, gravity: Int, xOffset: Int, yOffset: Int) {
        mToast.view = view
        // Width and height are kept in fields because initTN, called just after, copies them into
        // the TN's params.
        mWidth = width
        mHeight = height
        mToast.setGravity(gravity, xOffset, yOffset)
        initTN()
    }

    override fun show(useFocus: Boolean) {
        try {
            // The whole flag set is replaced on each call, so the flags written in initTN last
            // only until the first show. If initTN failed, mLayoutParams is uninitialized and this
            // throws into the catch.
            mLayoutParams.flags = if (useFocus) {
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            } else {
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            }
            mShow.invoke(mTN)
        } catch (e: Throwable) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, Log.getStackTraceString(e).toString())
            }
        }
    }

    override fun hide() {
        try {
            // Skips hiding when setView never ran or initTN failed before it found the hide
            // method.
            if (::mHide.isInitialized) {
                mHide.invoke(mTN)
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, Log.getStackTraceString(e).toString())
            }
        }
    }

    // Reaches into the Toast's internal TN object to drive its window directly
    private fun initTN() {
        try {
            val declaredField = mToast.javaClass.getDeclaredField("mTN")
            declaredField.isAccessible = true
            mTN = declaredField.get(mToast)
            mShow = mTN.javaClass.getMethod("show")
            mHide = mTN.javaClass.getMethod("hide")
            val tnParamsField = mTN.javaClass.getDeclaredField("mParams")
            tnParamsField.isAccessible = true
            mLayoutParams = tnParamsField[mTN] as WindowManager.LayoutParams
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            mLayoutParams.width = mWidth
            mLayoutParams.height = mHeight
            mLayoutParams.windowAnimations = 0
            val tnNextView = mTN.javaClass.getDeclaredField("mNextView")
            tnNextView.isAccessible = true
            // The Toast must already hold the view; setView sets it before calling initTN.
            tnNextView[mTN] = mToast.view
        } catch (e: Throwable) {
            if (Logger.isLoggable(3)) {
                XLog.log(3, Log.getStackTraceString(e).toString())
            }
        }
    }
}
