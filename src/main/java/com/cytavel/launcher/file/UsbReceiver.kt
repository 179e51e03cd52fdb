/*
 * Reacts to storage media broadcasts in three ways: it refreshes the mounted-volume list in
 * UsbFileManager, relays an insert or removal through its own
 * "com.cytavel.launcher.UsbChangeReceiver" broadcast, and can show or dismiss a USB dialog over
 * the current activity. A removal is relayed only when an eject came first. The eject sets the
 * shared top-level usbWillRemove flag, and a later removed or unmounted intent consumes it. The
 * flag and the mUsbDialogFragment reference live at top level rather than in the receiver
 * instance, so they persist between calls to onReceive.
 */
package com.cytavel.launcher.file

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.BuildConfig
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.log.Logger
import java.io.Serializable

class UsbReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // When USB_CONFIG is off, nothing is tracked, refreshed or relayed, so none of the
        // branches below run in such builds.
        if (!BuildConfig.USB_CONFIG) {
            return
        }

        if (context == null || intent == null)
            return

        val action = intent.action
        if (action.isNullOrEmpty()) return

        // This is read once per intent and passed on as handleUsbDialog, so the setting decides
        // whether sendBroadcast also shows or dismisses the dialog.
        val usbFloatWindowEnabled = SettingsDataStore.isUsbFloatWindowEnabled()

        when (action) {
            // CHECKING only records the insert event; the volume refresh and the add=true
            // broadcast wait for MOUNTED.
            Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_CHECKING -> {
                TeaTrack.onEvent("u_insert")
                if (action == Intent.ACTION_MEDIA_MOUNTED) {
                    UsbFileManager.reloadMountedVolumes()
                    // A mount cancels any pending eject, so a stale flag cannot turn a later
                    // unmount that had no eject into a removal broadcast.
                    usbWillRemove = false
                    sendBroadcast(context, UsbFileManager.usb_path, true, usbFloatWindowEnabled)
                    if (Logger.isLoggable(3)) {
                        val msg = "remove: 12 action=$action, usb_path=${UsbFileManager.usb_path}$usbWillRemove "
                        XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                    }
                }
                if (Logger.isLoggable(3)) {
                    val msg = "remove: action=$action, usb_path=${UsbFileManager.usb_path}"
                    XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                }
            }
            // Removal takes two steps: EJECT only arms usbWillRemove, and the next REMOVED or
            // UNMOUNTED does the work. For example, EJECT then UNMOUNTED sends one add=false
            // broadcast, and a REMOVED after that finds the flag already cleared and sends
            // nothing. A lone UNMOUNTED also sends nothing.
            Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_EJECT -> {
                if (action == Intent.ACTION_MEDIA_EJECT) {
                    usbWillRemove = true
                    if (Logger.isLoggable(3)) {
                        val msg = "remove: 1 action=$action,usb_path=${UsbFileManager.usb_path}  $usbWillRemove"
                        XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                    }
                }

                if (Logger.isLoggable(3)) {
                    val msg = "remove: 11 action=$action,usb_path=${UsbFileManager.usb_path}$usbWillRemove ${usbWillRemove && (action == Intent.ACTION_MEDIA_REMOVED || action == Intent.ACTION_MEDIA_UNMOUNTED)}"
                    XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                }

                if (usbWillRemove && (action == Intent.ACTION_MEDIA_REMOVED || action == Intent.ACTION_MEDIA_UNMOUNTED)) {
                    // Volumes are reloaded before broadcasting, so usb_path, and the empty-path
                    // check in showUsbDialog, reflect the storage that remains.
                    UsbFileManager.reloadMountedVolumes()
                    if (Logger.isLoggable(3)) {
                        val msg = "remove: 3 action=$action, usb_path=${UsbFileManager.usb_path} $usbWillRemove"
                        XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                    }
                    sendBroadcast(context, UsbFileManager.usb_path, false, usbFloatWindowEnabled)
                    usbWillRemove = false // reset flag
                }
                if (Logger.isLoggable(3)) {
                    val msg = "remove: 4 action=$action,usb_path=${UsbFileManager.usb_path}  $usbWillRemove"
                    XLog.log(3, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                }
            }
        }
    }

    /**
     * The same path goes into both usbList, as a one-element set, and removedPath, on inserts as
     * well as removals, with usb_add giving the direction. The dialog step runs first but only
     * schedules its work.
     */
    private fun sendBroadcast(context: Context, path: String, add: Boolean, handleUsbDialog: Boolean = true) {
        if (handleUsbDialog)
            showUsbDialog()
        val usbChangeIntent = Intent("com.cytavel.launcher.UsbChangeReceiver")
        usbChangeIntent.putExtra("usbList", mutableSetOf<String>(path) as Serializable)
        usbChangeIntent.putExtra("removedPath", path)
        usbChangeIntent.putExtra("usb_add", add)
        context.sendBroadcast(usbChangeIntent)
    }

    /**
     * When UsbFileManager reports no path, the dialog is dismissed and forgotten at once.
     * Otherwise a check is scheduled one second later, and at that point the top activity decides
     * whether a dialog can appear.
     */
    private fun showUsbDialog() {
        val path = UsbFileManager.usb_path
        if (path.isNotEmpty()) {
            // A dialog that is still attached is left as it is, so repeated mount intents do not
            // stack dialogs.
            if (mUsbDialogFragment?.isAdded == true)
                return
            // The no-argument Handler binds to the calling thread's looper, and the path is
            // captured now, before the delay.
            Handler().postDelayed({
                val topActivity = App.getTopActivity()
                // Only a FragmentActivity can host the dialog, and none is shown over
                // FileManagerActivity; in either case any existing dialog is dropped.
                if (!(topActivity is FragmentActivity) || topActivity is FileManagerActivity) {
                    if (mUsbDialogFragment != null) {
                        mUsbDialogFragment!!.dismissAllowingStateLoss()
                    }
                    mUsbDialogFragment = null
                    return@postDelayed
                }
                // The volume may have gone during the delay, so mounting is checked again before
                // showing.
                if (!UsbFileManager.isMounted())
                    return@postDelayed
                // At most one dialog is shown at a time; one that was closed is replaced.
                if (mUsbDialogFragment?.isAdded != true) {
                    TeaTrack.onEvent("uwindow_show")
                    val dialogFragment = FileUsbDialogFragment(mutableSetOf<String>(path))
                    dialogFragment.show(topActivity.supportFragmentManager, "FileUsbDialogFragment")
                    mUsbDialogFragment = dialogFragment
                }
            }, 1000)
        } else {
            if (mUsbDialogFragment != null) {
                mUsbDialogFragment!!.dismissAllowingStateLoss()
            }
            mUsbDialogFragment = null
        }
    }
}
