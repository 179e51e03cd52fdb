/*
 * Builds the home screen's five-slot app row by merging remote HomeAppData with per-slot choices
 * kept in HomeCacheManager. A user-chosen package is stored under the key "<position>", and a
 * dismissed promotion package under "ad_<position>". The in-memory list filled by
 * setHomeAppDataList serves the find methods, while getDisplayHomeAppData works only on the list
 * passed to it.
 */
package com.cytavel.launcher.home.manager

import com.cytavel.launcher.network.module.HomeAppData

/**
 * 管理首页应用数据
 */
object AppInfoRepository {
    /**
     * 缓存远程配置数据
     */
    private val homeAppData = mutableListOf<HomeAppData>()

    /**
     * Replaces the whole cache; a null or empty list leaves it empty rather than keeping the old
     * entries.
     */
    fun setHomeAppDataList(list: List<HomeAppData>?) {
        homeAppData.clear()
        if (list.isNullOrEmpty()) return
        homeAppData.addAll(list)
    }

    fun findNoneRemovedHomeAppData(position: Int): HomeAppData? {
        // Skips an entry whose promotion package equals the one recorded as removed for that slot.
        return homeAppData.firstOrNull { it.index == position && it.promotion?.pkg != getHomeRemovedPkg(position) }
    }

    fun findHomeAppData(position: Int):HomeAppData?{
        return homeAppData.firstOrNull { it.index == position }
    }

    fun newHomeLocalAppData(position: Int, pkg: String): HomeAppData =
        HomeAppData(index = position, appId = pkg)

    /**
     * A slot with no stored choice yields an entry whose appId is the empty string, which
     * getDisplayHomeAppData treats as unset.
     */
    fun getHomeLocalApp(position: Int): HomeAppData {
        val pkg = HomeCacheManager.getString(position.toString(),null)
        return newHomeLocalAppData(position, pkg?:"")
    }

    fun getHomeLocalAppConfig(position: Int): String? = HomeCacheManager.getString(position.toString(),null)

    fun setHomeLocalAppConfig(position: Int, pkg: String?) {
        HomeCacheManager.edit(false) {
            putString(position.toString(), pkg)
        }
    }

    /**
     * 恢复默认的应用位置，默认位置的应用使用推荐的应用
     */
    fun restoreHomeAppConfig(position: Int) {
        HomeCacheManager.edit {
            remove(position.toString())
            remove("ad_$position")
        }
    }

    fun getHomeRemovedPkg(position: Int): String? {
        return HomeCacheManager.getString("ad_$position",null)
    }

    fun setHomeRemovedPkg(position: Int, pkg: String?) {
        HomeCacheManager.edit(false) {
            putString("ad_$position", pkg)
        }
    }

    fun isHomeAppDataRemoved(position: Int, data: HomeAppData): Boolean = data.promotion?.pkg == getHomeRemovedPkg(position)

    /**
     * The range is inclusive, so the default of 4 returns five entries, for slots 0 to 4.
     */
    fun getLocalHomeAppData(maxsize: Int = 4): List<HomeAppData> =
        (0..maxsize).map { getHomeLocalApp(it) }

    /**
     * 从远程配置和本地配置的缓存获取格式化后的数据，数量和位置固定
     */
    fun getDisplayHomeAppData(remotes: List<HomeAppData>?): List<HomeAppData> {
        val apps = mutableListOf<HomeAppData>()
        if (remotes.isNullOrEmpty()) {
            apps.addAll(getLocalHomeAppData(4))
        } else {
            for (i in 0..4) {
                val remote = remotes.firstOrNull { it.index == i }
                if (remote == null) {
                    apps.add(getHomeLocalApp(i))
                    continue
                }
                // A fixed remote entry wins and wipes both local keys for the slot, so earlier
                // user choices and dismissals do not come back later.
                if (remote.isFixed) {
                    apps.add(remote)
                    HomeCacheManager.edit { remove(i.toString()).remove("ad_$i") }
                    continue
                }
                val removed = remote.promotion?.pkg == getHomeRemovedPkg(i)
                if (removed) {
                    apps.add(getHomeLocalApp(i))
                    continue
                }
                val localData = getHomeLocalApp(i)
                // A non-empty local choice overrides the remote promotion for this slot.
                if (localData.appId.isNullOrEmpty()) {
                    apps.add(remote)
                } else {
                    apps.add(localData)
                }
            }
        }
        // Appends the all-apps entry after the five slots, so its index is 5 and the returned list
        // has six items.
        apps.add(HomeAppData(index = apps.size, isAll = true))
        return apps
    }
}
