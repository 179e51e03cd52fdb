/*
 * Defines the server key event type constants and converts AppData into an AppInfoApiModel.
 */
package com.cytavel.launcher.network.module

// 启动的 event
const val SERVER_KEY_TYPE_STARTUP = 1

// 关掉 cleanup 的 keyEvent
const val SERVER_KEY_TYPE_CLEANUP = 2

/**
 * Copies name, pkg, url, md5, size and versionCode, then stores the source AppData in extra.
 */
fun AppData.toAppInfoApiModel(): AppInfoApiModel {
    return AppInfoApiModel(name, pkg, url, md5, size, versionCode).apply {
        extra = this@toAppInfoApiModel
    }
}
