/*
 * Callback that BaseDialogFragment runs after its dialog is dismissed.
 */
package com.cytavel.launcher.base

interface OnDialogDismissListener {
    fun onDismiss()
}
