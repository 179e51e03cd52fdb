/*
 * Holds one home-screen content entry, with nullable mutable fields for display text, images,
 * target package or link, and APK download details.
 */
package com.cytavel.launcher.network.module

data class HomeContentData(
    var title: String?,
    var icon: String?, //图标
    var cover: String?,  //封面
    var highFragment: String?,
    var appName: String?, //App名字
    var pkgName: String?,
    var link: String?,
    var index: Int?,
    var source: String?,
    var apkMd5: String?,
    var apkSize: Long?,
    var downloadUrl: String?
)
