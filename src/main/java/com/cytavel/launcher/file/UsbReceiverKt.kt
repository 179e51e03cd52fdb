@file:JvmName("UsbReceiverKt")

package com.cytavel.launcher.file

val TAG = "UsbReceiver"

/**
 * Top-level, so the open dialog is shared across receiver instances; null when none is shown.
 */
var mUsbDialogFragment: FileUsbDialogFragment? = null

var usbWillRemove = false // set on eject, cleared once the removal has been handled
