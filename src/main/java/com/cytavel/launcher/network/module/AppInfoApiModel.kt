package com.cytavel.launcher.network.module

/**
 * app信息
 *
 * @property name 应用名称
 * @property pkg 应用包名
 * @property url 下载url
 * @property md5 md5
 * @property size 游戏包大小
 * @property versionCode 版本号
 */
data class AppInfoApiModel(
    @JvmField val name: String?,
    @JvmField val pkg: String?,
    @JvmField val url: String?,
    @JvmField val md5: String?,
    @JvmField val size: Long,
    @JvmField val versionCode: Int,
){
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, toString and copy.
     */
    var extra: Any? = null
}
