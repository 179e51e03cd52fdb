/*
 * Holds one content item's display fields plus mutable download and app-install fields, all of
 * them nullable.
 */
package com.cytavel.launcher.network.module

data class ContentsBean(
    val title : String?,
    val chName : String?,
    val epTotal : Int?,
    val cover : String?,
    val source : String?,
    val link : String?,
    var downloadUrl: String?,
    var apkMd5: String?,
    var apkSize: Long?,
    var pkgName: String?,
    var appName: String?,
    var appUrl: String?,
    var chTypeUrl: String?
)
