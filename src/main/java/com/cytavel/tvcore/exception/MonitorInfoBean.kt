/*
 * Records app and device facts once, at construction: the launch time, version and install times
 * from PackageManager, and the device model. The root check is put off until isRooted is first
 * read.
 */
package com.cytavel.tvcore.exception

import android.content.Context
import android.os.Build

class MonitorInfoBean(context: Context) {
    private var mRooted: Boolean? = null
    val launchTime: Long = System.currentTimeMillis()
    val packageName: String = context.packageName
    val versionCode: Long
    val versionName: String
    val firstInstallTime: Long
    val lastUpdateTime: Long
    val deviceName: String

    // root check runs once, on first access
    val isRooted: Boolean
        get() = mRooted ?: DeviceUtil.isRooted().also { mRooted = it }

    init {
        val pm = context.applicationContext.packageManager
        val pi = pm.getPackageInfo(packageName, 0)
        // From Android P the long version code is used; earlier releases widen the int code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode = pi.versionCode.toLong()
        }
        versionName = pi.versionName
        firstInstallTime = pi.firstInstallTime
        lastUpdateTime = pi.lastUpdateTime

        deviceName = readDeviceName()
    }

    private fun readDeviceName(): String {
        return try {
            // If reading the model throws, the value is the text fail.
            Build.MODEL
        } catch (e: Throwable) {
            e.printStackTrace()
            "fail"
        }
    }
}
