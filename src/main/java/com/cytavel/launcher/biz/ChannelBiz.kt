package com.cytavel.launcher.biz

import android.content.Context
import android.os.Environment
import android.util.Log
import com.cytavel.launcher.App
import com.cytavel.launcher.utils.StorageUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The channel config file (launcher.txt, JSON with "channel", "settings" and "network"), read from
 * a USB stick or from the device's storage.
 */
object ChannelBiz {

    private val diskFile: File
        get() = File(Environment.getExternalStorageDirectory(), App.ROM_CONFIG_FILE)

    /**
     * Waits for USB volumes to mount (StorageUtil retries), so call it off the main thread.
     */
    fun loadChannelUsb(context: Context): JSONObject? =
        StorageUtil.getConfigFileFromUsb(context)?.let { JSONObject(it.readText()) }

    fun loadChannelDisk(): JSONObject? =
        diskFile.takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    /**
     * Keeps the channel on the device's storage, so it outlives the USB stick and the app's data.
     */
    suspend fun saveChannelDisk(channel: String) = withContext(Dispatchers.IO) {
        runCatching {
            diskFile.writeText((loadChannelDisk() ?: JSONObject()).put("channel", channel).toString())
        }.onFailure { Log.w("UsbChannel", "saveChannelDisk", it) }
    }
}
