package com.cytavel.launcher.network.module

/**
 * 应用栏数据
 *
 * @param index 顺序
 * @param isAll 是否是全部应用按钮
 * @param isFixed
 * 是否为固定位，
 * true：固定位，已安装应用中去掉了就不加入桌面
 * false：浮动位，处理新安装和卸载应用时有用。
 */
data class HomeAppData constructor(
    val index: Int,
    val isAll: Boolean = false,
    var isFixed: Boolean = false,
    var appId: String? = null,
    var promotion: AppData? = null,
) {
    /**
     * An empty appId counts as absent; with both appId and promotion set, all three return false.
     */
    val isNullApp get() = appId.isNullOrEmpty() && promotion == null

    fun isLocalApp() = !appId.isNullOrEmpty() && promotion == null

    val isRemoteApp get() = appId.isNullOrEmpty() && promotion != null
}
