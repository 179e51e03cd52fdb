/*
 * Context extensions that check whether a package is installed and read its version. They report 0
 * or an empty string when the package is absent or the lookup fails.
 */
package com.cytavel.tvcore.util

import android.content.Context
import android.os.Build
import com.cytavel.pkginstaller.InstallManager

const val YUN_HAI_PACKAGE_NAME = "com.fengyun.live"
const val ITV_PACKAGE_NAME = "com.itv.live"

fun Context.isPackageInstalled(pkgName: String): Boolean {
    return InstallManager.isAppInstalled(this, pkgName)
}

fun Context.getVersionCode(pkgName: String): Long {
    try {
        val packageManager = applicationContext.packageManager
        val packageInfo = packageManager.getPackageInfo(pkgName, 0)
        // From Android P the long version code is used, which also carries the major part. Older
        // releases widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    } catch (t: Throwable) {
        return 0
    }
}

fun Context.getVersionName(context: Context, pkgName: String): String {
    try {
        val packageManager = context.applicationContext.packageManager
        val packageInfo = packageManager.getPackageInfo(pkgName, 0)
        return packageInfo.versionName
    } catch (t: Throwable) {
        return ""
    }
}
