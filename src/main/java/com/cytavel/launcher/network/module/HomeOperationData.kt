/*
 * Describes one recommended grid item whose index and spans feed IItemPlace, plus an optional play
 * surface and promotion.
 */
package com.cytavel.launcher.network.module

import com.cytavel.player.SurfacePlay
import com.velnera.tvrecyclerview.IItemPlace

/**
 * 推荐项数据
 */
data class HomeOperationData(
        val index: Int,
        val rowSize: Int,
        val columnSize: Int,
        val windowPlay: SurfacePlay?,
        val promotion: AppData?
) : IItemPlace {
    override fun getItemStartIndex(): Int = index

    override fun getItemRowSize(): Int = rowSize

    override fun getItemColumnSize(): Int = columnSize

    fun isSupportLive(): Boolean {
        // True only when windowPlay has a non-blank service and promotion has a non-empty pkg; if
        // either object is null, the result is false.
        return !(windowPlay?.service.isNullOrBlank() || promotion?.pkg.isNullOrEmpty())
    }
}
