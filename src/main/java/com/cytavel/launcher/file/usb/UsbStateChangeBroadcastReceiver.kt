/*
 * Turns media mount and unmount broadcasts into a fresh list of mounted volumes for the listener.
 * Each broadcast cancels the previous lookup and reads volumes through UsbFileManager on the IO
 * dispatcher. It then calls the listener on the main thread, reading the callback only once the
 * lookup is done, so it may be set or cleared meanwhile.
 */
package com.cytavel.launcher.file.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cytavel.launcher.App
import com.cytavel.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "UsbStateChangeBroadcastReceiver"

/**
 * 装载或卸载 USB 设备的状态变化广播
 */

class UsbStateChangeBroadcastReceiver(var callback: UsbFileManager.OnUsbVolumeChangedListener?) : BroadcastReceiver() {
    /**
     * Only the latest broadcast's lookup is kept, and a newer broadcast cancels it.
     */
    private var checkJob: Job? = null
    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // Falls back to the app instance when the broadcast supplies no context.
        val ctx = context?.applicationContext ?: App.getInstance()
        Logger.d(tag = "UsbManager", msg = "[$TAG] onReceive -> intent = $intent")
        when (intent.action) {
            Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED -> {
                //取消可能的任务
                checkJob?.cancel()
                //上报
                checkJob = GlobalScope.launch{
                    val volumes = withContext(Dispatchers.IO){
                        UsbFileManager.getMountedVolumeInfo(ctx) }

                    // With no listener, the volume list is only logged and then dropped.
                    callback?.let {
                        withContext(Dispatchers.Main) {
                            //不要使用callback.invoke()
                            it.onUsbVolumeChanged(volumes)
                            Logger.d(tag = "UsbManager", msg = "[$TAG] -> notify volume changed:$volumes")
                        }
                    } ?: Logger.d(tag = "UsbManager", msg = "[$TAG] -> callback is null.")
                }
            }

            else -> {}
        }
    }
}
