package com.cytavel.launcher.network

import android.os.Build
import com.cytavel.launcher.App
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.tvcore.util.getVersionCode
import java.util.UUID

/**
 * Headers that identify this device and build to the server.
 */
object HttpHeader {

    /**
     * Made once and kept in sp_home, so the device keeps one id across starts.
     */
    fun getUUID(): String = HomeCacheManager.getString("uuid", null)
        ?: UUID.randomUUID().toString().also { HomeCacheManager.putString("uuid", it) }

    fun getCommonHeaders(): Map<String, String> = mapOf(
        "uuid" to getUUID(),
        "channel" to App.marketChannel,
        "versionCode" to App.instance.getVersionCode(App.instance.packageName).toString(),
        "model" to Build.MODEL
    )

    /**
     * Sent with app downloads from the server.
     */
    val downloadHeader: Map<String, String>
        get() = getCommonHeaders()
}
