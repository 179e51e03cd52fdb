/*
 * Describes one channel item with its package, cover and APK download details; every field is
 * nullable, and the fields after pkgName are mutable.
 */
package com.cytavel.launcher.network.module

data class ChannelsBean(
    val code: String?,
    val title: String?,
    /**
     * pkgName 包名
     */
    val pkgName: String?,
    var cover: String?,
    var downloadUrl: String?,
    var apkMd5: String?,
    var apkSize: Long?,
    var appName: String?,
    var appUrl: String?,
    var chTypeUrl: String?
)
