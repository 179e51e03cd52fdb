/*
 * Reports whether a listed app is newer than the copy on the device.
 */
@file:JvmName("HomeConfigResponseKt")

package com.cytavel.launcher.network.module

import com.cytavel.launcher.App
import com.cytavel.launcher.task.AppManager

fun AppData.hasNewVersion(): Boolean {
    if (pkg.isNullOrBlank()) {
        return false
    }

    // Returns false when no package info is found; otherwise the version codes are compared.
    val packageInfo = AppManager.getPkgInfo(App.getInstance(), pkg) ?: return false

    return versionCode > packageInfo.versionCode
}
