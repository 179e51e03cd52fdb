/*
 * Dialog fragment base that tells one optional listener when it is dismissed. It calls
 * ScreenManager's startAD when created, and while resumed it forwards the dialog's key presses to
 * ScreenManager: cancelTimer on press, startAD on release. Both show variants remove the fragment
 * before adding it again and swallow any exception, so a failed show leaves no dialog and reports
 * no error.
 */
package com.cytavel.launcher.base

import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.cytavel.launcher.screen.ScreenManager

open abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    private var onDialogDismissListener: OnDialogDismissListener? = null

    fun setOnDialogDismissListener(onDialogDismissListener: OnDialogDismissListener) {
        this.onDialogDismissListener = onDialogDismissListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenManager.getInstance().startAD()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework's own dismiss handling has finished.
        onDialogDismissListener?.onDismiss()
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume. Key events go to the dialog's own window, so the activity's
        // dispatchKeyEvent does not see them while the dialog has focus.
        dialog?.setOnKeyListener { _, _, event ->
            val action = event?.action
            when (action) {
                // MotionEvent.ACTION_DOWN and ACTION_UP have the same values as KeyEvent's, so
                // these branches match key press and release.
                MotionEvent.ACTION_DOWN -> ScreenManager.getInstance().cancelTimer()
                MotionEvent.ACTION_UP -> ScreenManager.getInstance().startAD()
            }
            // Returning false leaves the key to the dialog's normal handling, such as back to
            // dismiss.
            return@setOnKeyListener false
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * 重写show方法，先移除自身再显示，忽略显示过程中抛出的异常
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Removing first avoids the framework's error for adding a fragment that is already
            // added.
            manager.beginTransaction().remove(this).commit()
            super.show(manager, tag)
        } catch (throwable: Throwable) {
            // nothing
        }
    }

    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        try {
            // Unlike show, both commits tolerate saved state, so this can run after
            // onSaveInstanceState without throwing.
            manager.beginTransaction().remove(this).commitAllowingStateLoss()
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
        } catch (throwable: Throwable) {
            // nothing
        }
    }
}
