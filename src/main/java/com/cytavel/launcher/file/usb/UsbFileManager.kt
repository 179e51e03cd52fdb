/*
 * Gives callers one static entry point for listing mounted volumes and for watching media changes.
 * The companion object implements the interface itself and passes listing calls to a single
 * UsbFileManagerApi24 instance, so callers use UsbFileManager directly. A receiver from the
 * register method must later be passed to the unregister method, which also clears the receiver's
 * callback.
 */
package com.cytavel.launcher.file.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

private const val TAG = "UsbManager"

interface UsbFileManager {
    fun getMountedVolumeInfo(context: Context): List<MountedStorageVolumeInfo>

    companion object : UsbFileManager {
        const val USB_CHANGE_RECEIVER_ACTION = "com.cytavel.launcher.UsbChangeReceiver"
        const val USB_EXTRA_DATA = "extra_data"
        const val USB_EXTRA_ADD = "extra_add"
        private val mInstance = UsbFileManagerApi24()

        // Returns the last volume in the list, or null when the list is empty.
        fun getPreferredVolume(volumes: List<MountedStorageVolumeInfo>): MountedStorageVolumeInfo? {
              return volumes.lastOrNull()
        }

        override fun getMountedVolumeInfo(context: Context): List<MountedStorageVolumeInfo> {
            return mInstance.getMountedVolumeInfo(context)
        }

        @JvmStatic
        fun registerUsbAddBroadcastReceiver(context: Context, callback: OnUsbVolumeChangedListener): BroadcastReceiver {
            val receiver = UsbStateChangeBroadcastReceiver(callback)
            val filter = IntentFilter()
            filter.addAction(USB_CHANGE_RECEIVER_ACTION)
            filter.addAction(Intent.ACTION_MEDIA_SHARED)
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            // Once a data scheme is set, only intents that carry a file: URI match, and this
            // includes the custom action.
            filter.addDataScheme("file")
            context.registerReceiver(receiver, filter)
            return receiver
        }

        @JvmStatic
        fun unregisterUsbBroadcastReceiver(context: Context, receiver: BroadcastReceiver) {
            context.unregisterReceiver(receiver)
            if (receiver is UsbStateChangeBroadcastReceiver) {
                receiver.callback = null
            }
        }

        // Volumes at these exact paths are removed from the results by UsbFileManagerApi24.
        internal val BLACKLIST = listOf("/dev/null", "/mnt/sdcard", "/storage/external_storage/sdcard1")

    }

    interface OnUsbVolumeChangedListener {
        fun onUsbVolumeChanged(volumes: List<MountedStorageVolumeInfo>)
    }
}
