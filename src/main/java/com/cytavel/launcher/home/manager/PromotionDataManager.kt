/*
 * Collects promoted AppData entries from a home configuration response into maps keyed by package
 * name: one map per section (operation, app, second screen) plus allPromotions, which spans all
 * sections. filterPromotions walks each non-empty section list in that order and hands each item's
 * promotion to filterAppData, which writes it into both the section map and the combined map.
 * filterPromotions does not clear the maps, so repeated calls only add packages not yet present.
 */
package com.cytavel.launcher.home.manager

import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.network.module.HomeConfigResponse
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.network.module.SecondScreenData

object PromotionDataManager {

    val allPromotions = mutableMapOf<String, AppData>()

    /**
     * JvmName gives this function a different JVM name so it does not clash with the getter
     * generated for the allPromotions property; it returns that same map.
     */
    @JvmName("allPromotionsMap") fun getAllPromotions() = allPromotions

    val homeOperationPromotions = mutableMapOf<String, AppData>()

    val homeAppPromotions = mutableMapOf<String, AppData>()

    val secondScreenPromotions = mutableMapOf<String, AppData>()

    fun filterPromotions(data: HomeConfigResponse) {
        val operationList = data.operation
        if (!operationList.isNullOrEmpty()) {
            operationList.forEach {
                filterAppData(it.promotion, homeOperationPromotions)
            }
        }
        val appList = data.app
        if (!appList.isNullOrEmpty()) {
            appList.forEach {
                filterAppData(it.promotion, homeAppPromotions)
            }
        }
        val secondScreen = data.secondScreen
        if (!secondScreen.isNullOrEmpty()) {
            secondScreen.forEach {
                filterAppData(it.promotion, secondScreenPromotions)
            }
        }
    }

    private fun filterAppData(appData: AppData?, map: MutableMap<String, AppData>) {
        // Items without a promotion, or whose pkg is null or blank, are skipped and never reach
        // either map.
        appData ?: return
        val packageName = appData.pkg
        if (packageName.isNullOrBlank()) return
        // The first entry wins. If operation and app both promote one package, allPromotions keeps
        // the operation entry, because operation is processed first.
        if (allPromotions[packageName] == null) {
            allPromotions[packageName] = appData
        }
        if (map[packageName] == null) {
            map[packageName] = appData
        }
    }
}
