/*
 * Declares a single dismiss method for implementers to close with.
 */
package com.cytavel.launcher.apps.appdialog

interface DialogDismiss{
    public fun dismiss()
}
