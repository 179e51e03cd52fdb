/*
 * Describes one app entry: display assets, package, download location, checksum, size, version and
 * jump parameters.
 */
package com.cytavel.launcher.network.module

/**
 * channelId is the only mutable property and may be reassigned after construction.
 */
data class AppData(
    val ic:String?,//app icon
    val img:String?,//包内背景图
    val name:String?,
    val slogan:String?,//app slogan
    val pkg:String?,
    val url:String?,
    val md5:String?,
    val size:Long,
    val versionCode:Int,
    val jumpParams:String?,
    val newPosterX:String?,//个性化海报槽位X
    val newPosterY:String?,//个性化海报槽位Y
    var channelId: String? = "",
)
